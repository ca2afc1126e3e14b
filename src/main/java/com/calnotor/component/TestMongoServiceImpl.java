/*
 * Serves test requests against MongoDB: the constructor hands the collection and key field to the
 * base component with a null first argument, and getTemplate resolves the MongoTemplate by bean
 * name. onTesta only echoes the request parameters, while onTestb fetches that template and counts
 * documents in a fixed collection before reporting the count with the parameters.
 */
package com.calnotor.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.model.TestModel;
import com.calnotor.service.TestService;
import com.product.component.MongoCompomentServiceImpl;
import com.product.model.ServiceSession;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class TestMongoServiceImpl extends MongoCompomentServiceImpl<TestModel> implements TestService
{
    public TestMongoServiceImpl(String collectionName,String keyfieldName)
    {
        super(null,collectionName,keyfieldName);        
    }
    
    @Override
    protected MongoTemplate getTemplate()
    {
        // The lookup is by name and type on every call, so a MongoTemplate bean named
        // "mongoTemplate" must exist; DataConfiger defines it.
        return this.getBean("mongoTemplate",MongoTemplate.class);
    }

    public String onTesta(ServiceSession session, JSONObject paramsObject)
    {
        // paramsObject must be non-null, or toJSONString throws NullPointerException.
        return String.format("你的Mongo请求参数是:%1$s",paramsObject.toJSONString());
    }
    
    
    public String onTestb(ServiceSession session, JSONObject paramsObject)
    {
        MongoTemplate template=this.getTemplate();
        
        // Matches documents whose ph_key equals the integer 1.
        Criteria criteria=Criteria.where("ph_key").is(1);
        Query query=new Query(criteria);
        // Counts in the hard-coded CARDFLAG collection, not the collection given to the
        // constructor.
        long dataSize=template.count(query,"CARDFLAG");
        
        return String.format("你的Jdbc请求参数是:%1$s 记录数为:%2$d",paramsObject.toJSONString(),dataSize);
    }
}
