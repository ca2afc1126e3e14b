/*
 * Binds the framework's JDBC component to TestModel rows, writing through the MyBatis template
 * registered as StorageOperation.
 */
package com.calnotor.component;

import com.calnotor.model.TestModel;
import com.calnotor.service.TestService;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The sample service's users on MySQL, through the "StorageOperation" template.
 */
public class TestJdbcServiceImpl extends JDBCCompomentServiceImpl<TestModel> implements TestService
{
    public TestJdbcServiceImpl(String collectionName,String keyfieldName)
    {
        // The template is fetched from the context while this constructor runs, so the
        // StorageOperation bean must already be available.
        super(SpringContext.getBean("StorageOperation", FMybatisTemplate.class),collectionName,keyfieldName);
    }

    @Override
    protected Document onBeforeRowInsert(Query query, Update update)
    {
        // Inserts use the base class's default row building.
        return onDefaultRowInsert(query, update);
    }
}
