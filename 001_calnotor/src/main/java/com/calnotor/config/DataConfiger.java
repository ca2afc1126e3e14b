package com.calnotor.config;

import com.calnotor.component.TestJdbcServiceImpl;
import com.calnotor.component.TestMongoServiceImpl;
import com.product.config.BaseConfiger;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableAutoConfiguration
public class DataConfiger extends BaseConfiger
{
    
    /**
     * 配置Jdbc服务组件
     */
    @Bean(name = "testJdbc1")
    public TestJdbcServiceImpl onJdbcServiceImpl()
    {
        // 用户表
        String collectionName = "mydata.myuser";
        String keyfieldName   = "seqno";
        
        // The JDBC table name carries the mydata prefix, while the Mongo component below gets the
        // bare collection name myuser.
        TestJdbcServiceImpl service = new TestJdbcServiceImpl(collectionName,keyfieldName);
        return service;
    }
    
    /**
     * 配置Mongo服务组件
     */
    @Bean(name = "testMongo1")
    public TestMongoServiceImpl onTestMongoServiceImpl()
    {
        // 用户表
        String collectionName = "myuser";
        // Both components use seqno as the key field handed to their base class constructor.
        String keyfieldName   = "seqno";
        
        TestMongoServiceImpl service = new TestMongoServiceImpl(collectionName,keyfieldName);
        return service;
    }
}
