package com.product.service;

import com.product.model.ServiceSession;

/**
 * A plugin of the data components: runs on a row (a JSONObject) before a write, or on the rows
 * read (a List) after a query, with the bean class that declares its annotations.
 */
public interface AnnotationService {
    void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass) throws Exception;
}
