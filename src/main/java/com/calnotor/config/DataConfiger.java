/*
 * Registers the service's own components as named Spring beans: a Jdbc component, a Mongo
 * component, a Redis component and the MongoTemplate that the Mongo component looks up by the name
 * "mongoTemplate". Each component gets a collection name and the key field "seqno". The Jdbc table
 * name is schema-qualified, while the Mongo and Redis ones are not. Renaming the template bean
 * would break the Mongo component's lookup.
 */
package com.calnotor.config;

import com.calnotor.component.MyRedisServiceImpl;
import com.calnotor.component.TestJdbcServiceImpl;
import com.calnotor.component.TestMongoServiceImpl;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;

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
        // Passed to the component as its key field.
        String keyfieldName   = "seqno";
        
        return new TestJdbcServiceImpl(collectionName,keyfieldName);
    }
    
    /**
     * The template of the Mongo components; BaseConfiger leaves Mongo's auto-configuration out.
     */
    @Bean(name = "mongoTemplate")
    public MongoTemplate onMongoTemplate(@Value("${spring.data.mongodb.uri}") String uri)
    {
        // The connection string comes from spring.data.mongodb.uri, and startup fails if that
        // placeholder cannot be resolved.
        return new MongoTemplate(new SimpleMongoClientDatabaseFactory(uri));
    }

    /**
     * 配置Mongo服务组件
     */
    @Bean(name = "testMongo1")
    public TestMongoServiceImpl onTestMongoServiceImpl()
    {
        // 用户表
        String collectionName = "myuser";
        String keyfieldName   = "seqno";
        
        // This component obtains its template later through the "mongoTemplate" bean defined
        // above.
        return new TestMongoServiceImpl(collectionName,keyfieldName);
    }

    //测试用的Redis服务实例
    @Bean(name = "testRedis1")
    public MyRedisServiceImpl onRedisServiceImpl() {
        String collectionName = "myuser";
        String keyfieldName = "seqno";
        MyRedisServiceImpl jsonService = new MyRedisServiceImpl(collectionName, keyfieldName);
        // Registers "code" as the only index field, on top of the key field passed to the
        // constructor.
        jsonService.setIndexFields(Arrays.asList("code"));
        return jsonService;
    }
}
