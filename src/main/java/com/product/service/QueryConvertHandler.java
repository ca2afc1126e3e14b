package com.product.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Turns the JSON keys of a request into criteria, leaving out the keys of skipKeys.
 */
public interface QueryConvertHandler {
    List<Criteria> onConvert(JSONObject paramsObject, Map<String, Integer> skipKeys, Class<?> beanClass);

    Query baseCreateQuery(Query query, List<Criteria> criteriaList);
}
