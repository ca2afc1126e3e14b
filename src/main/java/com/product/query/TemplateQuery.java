/*
 * Turns a JSON request or a ready Query into typed rows of a data component. toQuery builds
 * criteria with OriginalQueryConvert and adds projection, sort and paging from the reserved keys.
 * query sets the session on the template, selects RowMaps, hands the whole list to each plugin
 * with afterQuery, then maps every row to the requested class. The plugins list is kept by
 * reference.
 */
package com.product.query;

import com.alibaba.fastjson.JSONObject;
import com.product.component.params.OriginalQueryConvert;
import com.product.model.RowMap;
import com.product.model.ServiceSession;
import com.product.service.AnnotationService;
import com.product.service.OperationFlag;
import com.product.service.QueryConvertHandler;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.TypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * Queries of a data component by JSON (the keys of onQuery: criteria, fields, order_field,
 * order_direction, page_no from 1, page_size) or by Query; the rows pass the afterQuery plugins
 * and come back as the given class.
 */
public class TemplateQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateQuery.class);
    /**
     * These keys are passed to onConvert as keys to skip, so they steer projection, order and
     * paging instead of becoming conditions.
     */
    private static final Map<String, Integer> SPECIAL_KEYS = Map.of("fields", 1, "order_field", 1, "order_direction", 1, "page_no", 1, "page_size", 1);

    private final FMybatisTemplate template;
    private final List<AnnotationService> plugins;
    private final QueryConvertHandler convertHandler = new OriginalQueryConvert();

    public TemplateQuery(FMybatisTemplate template, List<AnnotationService> plugins) {
        this.template = template;
        this.plugins = plugins;
    }

    public <T> T queryFirst(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> clazz) {
        // Built unpaged, so the row returned is the first of the whole sorted result, not of the
        // page named in the request.
        return queryFirst(session, toQuery(paramsObject, clazz, false), collectionName, clazz);
    }

    public <T> T queryFirst(ServiceSession session, Query query, String collectionName, Class<T> clazz) {
        // The limit is set on the copy made by Query.of, so the caller's Query keeps its own
        // limit.
        List<T> rows = query(session, Query.of(query).limit(1), collectionName, clazz);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T> List<T> query(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> clazz) {
        return query(session, paramsObject, collectionName, clazz, true);
    }

    public <T> List<T> query(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> clazz, boolean paged) {
        return query(session, toQuery(paramsObject, clazz, paged), collectionName, clazz);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> query(ServiceSession session, Query query, String collectionName, Class<T> clazz) {
        template.onSetContext(session);
        List<RowMap> rows = template.select(query, RowMap.class, collectionName, 0);
        // Plugins get the live list, so a change one makes is seen by the next and by the mapping
        // below; a plugin that throws is only logged and the others still run.
        for (AnnotationService plugin : plugins) {
            try {
                plugin.onAction(session, rows, OperationFlag.afterQuery, clazz);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        List<T> response = new ArrayList<>();
        for (RowMap row : rows) {
            // A Map target receives the RowMap itself through the unchecked cast; any other class
            // is built from the row by TypeUtils.castToJavaBean.
            response.add(Map.class.isAssignableFrom(clazz) ? (T) row : TypeUtils.castToJavaBean(row, clazz));
        }
        return response;
    }

    private Query toQuery(JSONObject paramsObject, Class<?> clazz, boolean paged) {
        Query query = convertHandler.baseCreateQuery(new Query(), convertHandler.onConvert(paramsObject, SPECIAL_KEYS, clazz));
        if (StringUtils.hasText(paramsObject.getString("fields"))) {
            for (String field : paramsObject.getString("fields").split(",")) {
                query.fields().include(field.trim());
            }
        }
        if (StringUtils.hasText(paramsObject.getString("order_field"))) {
            String[] fields = paramsObject.getString("order_field").split(",");
            // Directions pair with order_field by position and missing ones mean ascending:
            // order_field "a,b" with order_direction "desc" sorts a descending, then b ascending.
            String[] directions = StringUtils.hasText(paramsObject.getString("order_direction")) ? paramsObject.getString("order_direction").split(",") : new String[0];
            List<Sort.Order> orders = new ArrayList<>();
            for (int i = 0; i < fields.length; i++) {
                orders.add(new Sort.Order(i < directions.length ? Sort.Direction.fromString(directions[i].trim()) : Sort.Direction.ASC, fields[i].trim()));
            }
            query.with(Sort.by(orders));
        }
        // Paging needs both paged and page_size; page_no counts from 1 and a missing or lower
        // value counts as 1. With page_size 20 and page_no 3, 40 rows are skipped and 20 taken;
        // the long cast keeps the skip from overflowing int.
        if (paged && paramsObject.containsKey("page_size")) {
            int pageSize = paramsObject.getIntValue("page_size");
            int pageNo = Math.max(paramsObject.containsKey("page_no") ? paramsObject.getIntValue("page_no") : 1, 1);
            query.skip((long) (pageNo - 1) * pageSize).limit(pageSize);
        }
        return query;
    }
}
