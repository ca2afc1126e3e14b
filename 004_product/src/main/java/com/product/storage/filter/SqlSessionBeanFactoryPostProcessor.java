package com.product.storage.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Registered only when calnotor.auth is "true"; if the property is missing, the bean is left out.
 */
@Component
@ConditionalOnProperty(name = "calnotor.auth", havingValue = "true", matchIfMissing = false)
public class SqlSessionBeanFactoryPostProcessor implements BeanPostProcessor {
	@Value("${mybatisPath:classpath:mybatis-config.xml}")
	private String mybatisPath;

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		// Runs before the factory bean initializes, so plugins set here are in place when it
		// builds its session factory.
		if (bean instanceof SqlSessionFactoryBean) {
			try {
				ResourceLoader resourceLoader = new DefaultResourceLoader();
				Resource resource = resourceLoader.getResource(mybatisPath);
				InputStream inputStream = resource.getInputStream();
				XMLConfigBuilder xmlConfigBuilder = new XMLConfigBuilder(inputStream);
				Configuration configuration = xmlConfigBuilder.parse();
				List<Interceptor> interceptors = configuration.getInterceptors();
				// The MyBatis config is parsed here only to see whether it already declares the
				// wrapper.
				long itemcnt = interceptors.stream().filter(x -> x instanceof DataRangeExecutorWrapper).count();
				// 如果Mybatis配置文件没有设置这个插件，就手动配置一下
				if (itemcnt == 0) {
					// The declared interceptors are copied and the wrapper is appended last.
					// setPlugins receives the declared interceptors plus the wrapper.
					Interceptor[] interceptorArray = new Interceptor[interceptors.size() + 1];
					interceptors.toArray(interceptorArray);
					interceptorArray[interceptorArray.length - 1] = new DataRangeExecutorWrapper();
					((SqlSessionFactoryBean) bean).setPlugins(interceptorArray);
				}
			} catch (IOException e) {
				// If the config file is missing or unreadable, the error is only printed and the
				// bean is returned unchanged.
				e.printStackTrace();
			}
		}

		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

}
