package com.calnotor.config;

import com.calnotor.component.MyRedisServiceImpl;
import com.product.controller.ProductReflect;
import com.product.language.MessageSourceHelper;
import com.product.util.UniqueID;

import java.util.Arrays;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * 注入一些配置，供框架其它类使用
 */
@Configuration
@EnableAutoConfiguration
public class DataConfiger {
    //注入唯一编号的实例
    @Bean(name = "UniqueID")
    UniqueID onUniqueIDTemplate() throws Exception {
        // Every process started from this configuration gets the same host id.
        UniqueID uniqueID = new UniqueID();
        uniqueID.setHostId("120");
        return uniqueID;
    }

    //注入服务方法反射类
    @Bean(name = "ServiceMethodReflect")
    public ProductReflect onProductReflect() {
    	return new ProductReflect();
    }

    //注入返回字符串多语言处理类
    @Bean(name = "messageSource")
    public ResourceBundleMessageSource onResourceBundleMessageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // Bundles are looked up as message*.properties on the classpath and read as UTF-8, so
        // non-ASCII texts can be stored in them directly.
        messageSource.setBasenames("message");
        messageSource.setDefaultEncoding("UTF-8");
        return messageSource;
    }

    @Bean(name = "messageSourceHelper")
    public MessageSourceHelper onMessageSourceHelper() {
    	MessageSourceHelper messageSourceHelper = new MessageSourceHelper();
    	// Inside a @Configuration class this call returns the "messageSource" singleton, so the
    	// helper and the context share one instance.
    	messageSourceHelper.setMessageSource(onResourceBundleMessageSource());
    	return messageSourceHelper;
    }
    //测试用的Redis服务实例
    @Bean(name = "testRedis1")
    public MyRedisServiceImpl onJdbcServiceImpl() {
        String collectionName = "myuser";
        String keyfieldName = "seqno";
        MyRedisServiceImpl jsonService = new MyRedisServiceImpl(collectionName, keyfieldName);
        // Records in myuser are keyed by seqno, with code registered as an additional index field.
        jsonService.setIndexFields(Arrays.asList("code"));
        return jsonService;
    }
}
