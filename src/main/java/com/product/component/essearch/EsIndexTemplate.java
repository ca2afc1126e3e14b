/*
 * Manages Elasticsearch indices for entity classes through Spring Data's IndexOperations. Each
 * method gets the operations for the given class, then creates, deletes, recreates or checks that
 * class's index, and reports the outcome as a boolean.
 */
package com.product.component.essearch;

import com.product.service.EsIndexService;

import jakarta.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.IndexOperations;
import org.springframework.data.elasticsearch.core.document.Document;
import org.springframework.stereotype.Component;

/**
 * The bean is registered only when elasticsearch.enable is set to true. If the property is absent,
 * no bean exists.
 */
@ConditionalOnProperty(name = "elasticsearch.enable", havingValue = "true", matchIfMissing = false)
@Component
public class EsIndexTemplate implements EsIndexService {
    @Resource
    protected ElasticsearchOperations operations;

    @Override
    public <T> boolean createIndex(Class<T> clazz) {
        IndexOperations indexOperations=operations.indexOps(clazz);
        boolean createIndexRes=indexOperations.create();
        // A failed create returns false before any mapping is written, so a false result can come
        // from either step.
        if(!createIndexRes)
            return false;
        // The mapping document is built from the class's mapping annotations and then put on the
        // index just created.
        Document d=indexOperations.createMapping();
        return indexOperations.putMapping(d);
    }

    @Override
    public <T> boolean deleteIndex(Class<T> clazz) {
        IndexOperations indexOperations=operations.indexOps(clazz);
        return indexOperations.delete();
    }

    @Override
    public <T> boolean reCreate(Class<T> clazz) {
        IndexOperations indexOperations=operations.indexOps(clazz);
        // The && short-circuits, so create runs only when delete returned true, and the mapping is
        // put, as in createIndex, only when create did.
        return indexOperations.delete()&&indexOperations.create()&&indexOperations.putMapping(indexOperations.createMapping());
    }

    @Override
    public <T> boolean indexExists(Class<T> clazz) {
        IndexOperations indexOperations=operations.indexOps(clazz);
        return indexOperations.exists();
    }
}
