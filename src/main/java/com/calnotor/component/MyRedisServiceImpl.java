/*
 * Binds the framework's Redis component to TestModel rows. It uses the RedisClient bean named
 * redisClient as its store and maps the base class's counted write hooks onto its plain upsert and
 * remove.
 */
package com.calnotor.component;

import com.calnotor.model.TestModel;
import com.calnotor.redis.component.RedisClient;
import com.calnotor.service.MyRedisService;
import com.product.component.RedisCompomentServiceImpl;
import com.product.model.ServiceSession;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The sample service's users on Redis, through the "redisClient" bean.
 */
public class MyRedisServiceImpl extends RedisCompomentServiceImpl<TestModel> implements MyRedisService
{
    public MyRedisServiceImpl(String collectionName, String keyfieldName)
    {
        super(collectionName, keyfieldName);
    }

    @Override
    protected RedisClient getTemplate()
    {
        // Looked up by name on every call, so a RedisClient bean named redisClient must exist in
        // the context.
        return this.getBean("redisClient", RedisClient.class);
    }

    @Override
    protected int onUpsertd(ServiceSession session, RedisClient template, Query query, Update update, String collectionName)
    {
        // Reports one affected row whatever onUpsert did, so callers that compare the count with
        // zero always take the success branch.
        onUpsert(session, template, query, update, collectionName);
        return 1;
    }

    @Override
    protected int onUpdate(ServiceSession session, RedisClient template, Query query, Update update, String collectionName)
    {
        onUpsert(session, template, query, update, collectionName);
        return 1;
    }

    @Override
    protected int onRemoved(ServiceSession session, RedisClient template, Query query, String collectionName)
    {
        onRemove(session, template, query, collectionName);
        return 1;
    }
}
