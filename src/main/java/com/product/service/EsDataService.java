/*
 * Declares generic Elasticsearch persistence and lookup operations in which the entity's class
 * picks the index. Write methods report success as a boolean, and full or paged searches wrap
 * their results in a ServiceResponse.
 */
package com.product.service;

import com.product.model.ServiceResponse;

import java.util.List;

import org.springframework.validation.annotation.Validated;

@Validated
public interface EsDataService {

    <T> boolean onSave(T entity);

    <T> boolean onBatchSave(List<T> rows);

    <T> boolean onUpdate(T entity);

    <T> boolean onBatchUpdate(List<T> rows);

    <T> boolean onDelete(String indexName, String id);

    <T> boolean onBatchDelete(String indexName, List<String> idList);

    <T> T findById(T entity, String id);

    <T> T findOne(T entity);

    <T> ServiceResponse findAll(T entity);

    <T> ServiceResponse findByPage(T entity);

}
