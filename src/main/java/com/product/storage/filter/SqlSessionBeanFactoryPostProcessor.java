/*
 * Adds a DataRangeExecutorWrapper plugin to each SqlSessionFactoryBean before Spring initializes
 * it. This happens only when defaultDataRangeExecutorType is not "1" and the MyBatis XML config
 * does not already list such an interceptor. The XML is parsed into a separate Configuration only
 * so its interceptor list can be read. The bean itself is changed only through setPlugins, which
 * runs before the factory bean's own init callback builds the session factory. The whole processor
 * is registered only when calnotor.auth is "true".
 */
package com.product.storage.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * The whole processor exists only when calnotor.auth is "true". It is not registered when the
 * property is missing.
 */
@Component
@ConditionalOnProperty(name = "calnotor.auth", havingValue = "true", matchIfMissing = false)
public class SqlSessionBeanFactoryPostProcessor implements BeanPostProcessor{

    /**
     * Location of the MyBatis XML config, in Spring resource syntax; when the property is absent
     * it is mybatis-config.xml on the classpath.
     */
    @Value("${mybatisPath:classpath:mybatis-config.xml}")
    private String mybatisPath;

    @Autowired
    @Qualifier("stringRedisTemplate")
    private StringRedisTemplate stringRedisTemplate;


    /**
     * The value "1", which is the default, turns the wrapper off; any other value asks for it.
     */
    @Value("${defaultDataRangeExecutorType:1}")
    private String defaultDataRangeExecutorType;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Beans of every other type pass through unchanged.
        if (bean instanceof SqlSessionFactoryBean){
            // DefaultResourceLoader resolves the "classpath:" prefix as well as URL and plain path
            // locations.
            ResourceLoader resourceLoader = new DefaultResourceLoader();
            Resource resource = resourceLoader.getResource(mybatisPath);
            try (InputStream inputStream = resource.getInputStream()) {
                XMLConfigBuilder xmlConfigBuilder = new XMLConfigBuilder(inputStream);
                // Parsing here reads the file's plugin entries without touching the bean's own
                // configuration.
                Configuration configuration = xmlConfigBuilder.parse();
                List<Interceptor> interceptors = configuration.getInterceptors();
                if(!defaultDataRangeExecutorType.equals("1")){//处理拦截器功能
                    // Counting existing wrappers keeps the interceptor from being registered twice
                    // when the XML already declares it.
                    long count = interceptors.stream().filter(x -> x instanceof DataRangeExecutorWrapper).count();
                    if(count==0){
                        // The array handed to setPlugins holds only the new wrapper.
                        Interceptor[] InterceptorArray=new Interceptor[1];
                        InterceptorArray[0]=new DataRangeExecutorWrapper();
                        ((SqlSessionFactoryBean)bean).setPlugins(InterceptorArray);
                    }
                }


            } catch (IOException e) {
                // Where the wrapper is wanted and the config file cannot be read, the start fails.
                if (!defaultDataRangeExecutorType.equals("1"))
                    throw new BeanInitializationException("cannot read " + mybatisPath, e);
                // With the wrapper off, a missing or unreadable file is only printed, and the bean
                // is returned as it came.
                e.printStackTrace();
            }
        }
        return bean;
    }

    /**
     * Nothing is done after initialization.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }



}
