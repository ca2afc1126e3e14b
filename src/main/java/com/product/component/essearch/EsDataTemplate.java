/*
 * Maps Spring Data Elasticsearch operations onto the EsDataService contract. Saves, updates and
 * deletes return true on success and false after logging any exception, while lookups return null
 * on failure. The entity's class drives everything through reflection: the index comes from its
 * @Document annotation, the update id from its @Id field, and search conditions from its non-null
 * declared field values. Updates send a document built from all of the entity's fields, keyed by
 * that id. Paged searches read page and sort settings from entities that extend BaseQueryModel.
 */
package com.product.component.essearch;

import com.alibaba.fastjson.JSONObject;
import com.product.model.BaseQueryModel;
import com.product.model.BeanConstant;
import com.product.model.ServiceResponse;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import com.product.service.EsDataService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.annotation.Resource;

import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.annotation.Id;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.elasticsearch.client.elc.NativeQuery;
import org.springframework.data.elasticsearch.client.elc.NativeQueryBuilder;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.document.Document;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.Query;
import org.springframework.data.elasticsearch.core.query.UpdateQuery;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The bean is created only when the property elasticsearch.enable is exactly true; when it is
 * missing or has any other value, this implementation is not registered.
 */
@ConditionalOnProperty(name = "elasticsearch.enable", havingValue = "true", matchIfMissing = false)
@Component
public class EsDataTemplate implements EsDataService {

    private final static Logger log = LoggerFactory.getLogger(EsDataTemplate.class);

    @Resource
    private RestClient restClient;

    @Resource
    private ElasticsearchOperations elasticsearchTemplate;

    @Override
    public <T> boolean onSave(T entity) {
        try {
            elasticsearchTemplate.save(entity);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public <T> boolean onBatchSave(List<T> tList) {
        try {
            // All entities go to the template in one save call, and any exception turns the whole
            // batch into false without saying which entities were stored.
            elasticsearchTemplate.save(tList);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public <T> boolean onUpdate(T entity) {
        try {
            // The document carries every declared field of the entity's own class, null values
            // included, so the update sends each field rather than only the ones that are set.
            Document document = getUpdateDocument(entity);
            // The document id is the value of the @Id field, and the target index comes from the
            // class's @Document annotation on the next step.
            UpdateQuery query = UpdateQuery.builder(getPrimaryKeyValue(entity)).withDocument(document).build();
            IndexCoordinates index = getIndexCoordinates(entity);
            elasticsearchTemplate.update(query, index);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public <T> boolean onBatchUpdate(List<T> entityList) {
        try {
            // Every entity is updated; the batch succeeds only when each update does.
            return entityList.stream().map(entity -> this.onUpdate(entity)).reduce(true, Boolean::logicalAnd);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public <T> boolean onDelete(String indexName, String id) {
        try {
            IndexCoordinates index = IndexCoordinates.of(indexName);
            elasticsearchTemplate.delete(id, index);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public <T> boolean onBatchDelete(String indexName, List<String> idList) {
        try {
            IndexCoordinates index = IndexCoordinates.of(indexName);
            // Ids are deleted one request at a time; if one throws, the loop stops there, ids
            // before it stay deleted, and the method returns false.
            idList.forEach(id -> elasticsearchTemplate.delete(id, index));
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public <T> T findById(T entity, String id) {
        try {
            Class clazz = entity.getClass();
            NativeQueryBuilder queryBuilder = NativeQuery.builder();
            // Matches on the document _id rather than on a mapped field; searchOne gives the first
            // hit or null when nothing matches, and the hit is mapped to the entity's runtime
            // class.
            queryBuilder.withQuery(QueryBuilders.match(m -> m.field("_id").query(FieldValue.of(id))));
            SearchHit<T> searchHit = elasticsearchTemplate.searchOne(queryBuilder.build(), clazz);
            return null == searchHit ? null : searchHit.getContent();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public <T> T findOne(T entity) {
        try {
            Class clazz = entity.getClass();
            // Every non-null field of the example entity becomes a must-match condition, so the
            // first document matching all of them is returned.
            NativeQuery query = this.buildSearchQuery(entity);
            SearchHit<T> searchHit = elasticsearchTemplate.searchOne(query, clazz);
            return null == searchHit ? null : searchHit.getContent();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public <T> ServiceResponse findAll(T entity) {
        try {
            Class clazz = entity.getClass();
            SearchHits<T> searchHits = elasticsearchTemplate.search(Query.findAll(), clazz);
            List<T> data = searchHits.get().map(SearchHit::getContent).collect(Collectors.toList());
            JSONObject resultJson = new JSONObject();
            // Hits go under a key equal to the index name, next to total_results; if the class has
            // no @Document annotation, getIndexName throws and the catch returns null.
            resultJson.put(getIndexName(clazz), data);
            resultJson.put("total_results", searchHits.getTotalHits());
            return ServiceResponse.buildSuccess(resultJson);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public <T> ServiceResponse findByPage(T entity) {
        try {
            // Paging and sorting need BaseQueryModel's getters, so any other entity type is
            // rejected; this and the missing-sort-field exception are caught below, and the method
            // returns null.
            if (!(entity instanceof BaseQueryModel)) {
                throw new RuntimeException("实体类" + entity.getClass().getName() + "未继承BaseQueryModel");
            }
            BaseQueryModel pageCondition = (BaseQueryModel) entity;
            if (null == pageCondition.getOrder_field()) {
                throw new RuntimeException("请设置实体类的排序字段");
            }
            Class clazz = entity.getClass();
            // Conditions come only from fields declared on the entity's own class, because
            // getDeclaredFields skips inherited ones such as any declared on BaseQueryModel.
            NativeQuery query = this.buildSearchQuery(entity);
            // A missing page number or size falls back to both defaults together. PageRequest
            // pages are zero-based, so page_no 2 with page_size 10 skips 20 hits and returns hits
            // 21 to 30.
            if (null == pageCondition.getPage_no() || null == pageCondition.getPage_size()) {
                Pageable pageable = PageRequest.of(BeanConstant.QueryPage.DEFAULT_PAGENO, BeanConstant.QueryPage.DEFAULT_PAGESIZE);
                query.setPageable(pageable);
            } else {
                Pageable pageable = PageRequest.of(pageCondition.getPage_no(), pageCondition.getPage_size());
                query.setPageable(pageable);
            }
            // The direction is case-insensitive: desc or DESC sorts descending, while null, empty
            // or any other text sorts ascending.
            if (!StringUtils.isEmpty(pageCondition.getOrder_direction()) && "desc".equals(pageCondition.getOrder_direction().toLowerCase())) {
                query.addSort(Sort.by(Sort.Direction.DESC, pageCondition.getOrder_field()));
            } else {
                query.addSort(Sort.by(Sort.Direction.ASC, pageCondition.getOrder_field()));
            }
            SearchHits<T> search = elasticsearchTemplate.search(query, clazz);
            List<T> data = search.get().map(SearchHit::getContent).collect(Collectors.toList());
            JSONObject resultJson = new JSONObject();
            resultJson.put(getIndexName(clazz), data);
            resultJson.put("total_results", search.getTotalHits());
            return ServiceResponse.buildSuccess(resultJson);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private <T> String getIndexName(Class<T> clazz) {
        Annotation annotation = AnnotationUtils.getAnnotation(clazz, org.springframework.data.elasticsearch.annotations.Document.class);
        org.springframework.data.elasticsearch.annotations.Document document = (org.springframework.data.elasticsearch.annotations.Document) annotation;
        String indexName = document.indexName();
        return indexName;
    }

    private <T> org.springframework.data.elasticsearch.annotations.Document getDocument(T entity) {
        Class clazz = entity.getClass();
        Annotation annotation = AnnotationUtils.getAnnotation(clazz, org.springframework.data.elasticsearch.annotations.Document.class);
        org.springframework.data.elasticsearch.annotations.Document document = (org.springframework.data.elasticsearch.annotations.Document) annotation;
        return document;
    }

    /**
     * Same lookup as getIndexName, wrapped as IndexCoordinates for the update call.
     */
    private <T> IndexCoordinates getIndexCoordinates(T entity) {
        Class clazz = entity.getClass();
        Annotation annotation = AnnotationUtils.getAnnotation(clazz, org.springframework.data.elasticsearch.annotations.Document.class);
        org.springframework.data.elasticsearch.annotations.Document document = (org.springframework.data.elasticsearch.annotations.Document) annotation;
        IndexCoordinates index = IndexCoordinates.of(document.indexName());
        return index;
    }

    private <T> String getPrimaryKeyName(T entity) {
        String fieldName = null;
        try {
            for (Field field : entity.getClass().getDeclaredFields()) {
                // Returns the name of the last field carrying @Id, or null when none does.
                field.setAccessible(true);
                if (field.isAnnotationPresent(Id.class)) {
                    fieldName = field.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldName;
    }

    private <T> String getPrimaryKeyValue(T entity) {
        String id = null;
        try {
            for (Field field : entity.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object fieldValue = field.get(entity);
                if (field.isAnnotationPresent(Id.class)) {
                    if (!StringUtils.isEmpty(fieldValue)) {
                        id = String.valueOf(fieldValue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    private <T> Document getUpdateDocument(T entity) {
        Document document = Document.create();
        try {
            for (Field field : entity.getClass().getDeclaredFields()) {
                // setAccessible lets private fields be read; getDeclaredFields also returns static
                // fields, and those are put into the document too.
                field.setAccessible(true);
                String fieldName = field.getName();
                Object fieldValue = field.get(entity);
                document.put(fieldName, fieldValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

    /**
     * Only fields with non-null values take part, and a document must match each of them; fields
     * left null on the example entity are ignored.
     */
    private <T> NativeQuery buildSearchQuery(T entity) {
        NativeQueryBuilder queryBuilder = NativeQuery.builder();
        List<co.elastic.clients.elasticsearch._types.query_dsl.Query> matches = new ArrayList<>();
        try {
            for (Field field : entity.getClass().getDeclaredFields()) {
                // A reflection failure ends the scan early, but the conditions added before it are
                // still used.
                field.setAccessible(true);
                String fieldName = field.getName();
                Object fieldValue = field.get(entity);
                if (fieldValue != null) {
                    matches.add(QueryBuilders.match(m -> m.field(fieldName).query(FieldValue.of(fieldValue))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!matches.isEmpty()) {
            queryBuilder.withQuery(QueryBuilders.bool(b -> b.must(matches)));
        }
        return queryBuilder.build();
    }
}
