package com.calnotor.config;

import com.calnotor.component.MyRedisServiceImpl;
import com.calnotor.component.TestJdbcServiceImpl;
import com.calnotor.component.TestMongoServiceImpl;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The service's own components; the framework's beans are defined by BaseConfiger.
 */
@Configuration
public class DataConfiger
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

    //测试用的Redis服务实例
    @Bean(name = "testRedis1")
    public MyRedisServiceImpl onRedisServiceImpl() {
        String collectionName = "myuser";
        String keyfieldName = "seqno";
        MyRedisServiceImpl jsonService = new MyRedisServiceImpl(collectionName, keyfieldName);
        // Records in myuser are keyed by seqno, with code registered as an additional index field.
        jsonService.setIndexFields(Arrays.asList("code"));
        return jsonService;
    }
}
