/*
 * Implements the base component service's storage hooks on a RedisClient by turning Spring Data
 * MongoDB Query and Update objects into Redis calls, with each call scoped by the session's
 * enterprise id and the configured collection name. Reads flatten the query and turn each
 * criterion into a "collection:field:value" key string: the first key is the base query and the
 * rest go along as extra keys. Writes identify the row by the value of the key field and pass the
 * configured index fields and lifetime with each insert and upsert. Deletes pass the index fields
 * only. The collection name and key field come from the constructor, while keepSeconds and
 * indexFields must be set before any write that relies on them.
 */
package com.product.component;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.redis.component.RedisClient;
import com.calnotor.redis.constant.RedisConstant;
import com.product.controller.ProductController;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * 基于Redis存储的组件服务基类
 *
 *
 * @param <X>
 *            转换为JavaBean 的对象类
 *
 */
public abstract class RedisCompomentServiceImpl<X>
        extends BaseCompomentServiceImpl<RedisClient, X> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProductController.class);
    /**
     * Lifetime handed unchanged to every insert and upsert call; it stays 0 until setKeepSeconds
     * is called.
     */
    private int keepSeconds;//表的有效时间
    /**
     * Field list handed to inserts, upserts and deletes; it is null until setIndexFields is
     * called.
     */
    private List<String> indexFields;//需要建立索引的字段

    public int getKeepSeconds() {
        return keepSeconds;
    }

    public void setKeepSeconds(int keepSeconds) {
        this.keepSeconds = keepSeconds;
    }

    public List<String> getIndexFields() {
        return indexFields;
    }

    public void setIndexFields(List<String> indexFields) {
        // The caller's list object itself is kept, not a copy, so later changes to that list show
        // up in subsequent writes.
        this.indexFields = indexFields;
    }

    /**
     * 设置保存的集合名称
     *
     */
    public RedisCompomentServiceImpl(String collectionName, String keyfieldName) {
        // The base class holds both names, and this class reads them back through
        // getCollectionName and getKeyfieldName rather than the per-call collectionName arguments.
        super(collectionName, keyfieldName);
    }

    /**
     * The criteria under $and, as the query converter joins several keys, stand beside the
     * others, so that each becomes a key.
     */
    private static Document onFlatQuery(Document dbQuery) {
        // Copying first keeps the caller's Query object untouched by the remove below. For
        // example, {"c":3, "$and":[{"a":1},{"b":2}]} becomes {"c":3, "a":1, "b":2}.
        Document flat = new Document(dbQuery);
        Object and = flat.remove("$and");
        // With no $and entry, remove yields null and the copy is returned as it was. If two
        // criteria share a field, the later one overwrites the earlier.
        if (and instanceof List) {
            for (Object criteria : (List<?>) and) {
                flat.putAll((Document) criteria);
            }
        }
        return flat;
    }

    @Override
    protected long onCount(ServiceSession session, RedisClient template, Query query,
                           String collectionName) {
        // The query is flattened so that criteria joined under $and each produce their own key.
        Document dbQuery = onFlatQuery(query.getQueryObject());
        String redisQuery = null;
        List<String> otherKeys = new ArrayList<String>();
        Set<String> keySet = dbQuery.keySet();
        // An exception while building keys is logged, and whatever was built up to that point is
        // still passed to onCount below.
        try {
            for (String keyName : keySet) {
                // For collection "product" and query {"brand":"A","color":"red"}, redisQuery
                // becomes "product:brand:A" and otherKeys becomes ["product:color:red"]. The value
                // is formatted with %s, so a null value yields the text "null". With an empty
                // query, redisQuery stays null and otherKeys stays empty.
                if (StringUtils.isEmpty(redisQuery)) {//以第一个key-value为基本查询
                    redisQuery = String.format("%1$s:%2$s:%3$s", this.getCollectionName(), keyName,
                            dbQuery.get(keyName));
                } else {
                    otherKeys.add(String.format("%1$s:%2$s:%3$s", this.getCollectionName(), keyName,
                            dbQuery.get(keyName)));
                }
            }
        } catch (Exception e) {
            LOGGER.error("onCount执行异常, 查询条件:query--" + query + ", collectionName--"
                    + collectionName);
            LOGGER.error(e.getMessage(), e);
        }
        // The collection name comes from the configured value; the collectionName parameter only
        // appears in the error log.
        return template.onCount(session.getEnt_id(), this.getCollectionName(), redisQuery,
                otherKeys);
    }

    @Override
    protected <T> List<T> onFind(ServiceSession session, RedisClient template, Query query,
                                 Class<T> entityClass, String collectionName) {
        List<T> response = new ArrayList<T>();
        try {
            List<String> fieldList = new ArrayList<String>();
            List<String> operatorList = new ArrayList<String>();
            List<Object> argslist = new ArrayList<Object>();
            Document dbQuery = onFlatQuery(query.getQueryObject());
            int limit = query.getLimit();
            // Math.toIntExact throws ArithmeticException when skip exceeds the int range. The
            // outer catch then returns an empty list.
            int skip = Math.toIntExact(query.getSkip());
            String redisQuery = null;
            boolean isLuaQuery = false;
            List<String> otherKeys = new ArrayList<String>();
            Set<String> keySet = dbQuery.keySet();
            // The key strings are built the same way as in onCount: the first criterion is the
            // base and the others become extra keys.
            for (String keyName : keySet) {
                Object dbValue = dbQuery.get(keyName);
                if (StringUtils.isEmpty(redisQuery)) {//以第一个key-value为基本查询
                    redisQuery = String.format("%1$s:%2$s:%3$s", this.getCollectionName(), keyName,
                            dbValue);
                } else {
                    otherKeys.add(String.format("%1$s:%2$s:%3$s", this.getCollectionName(), keyName,
                            dbValue));
                }

                // An operator map value, such as {">": 5}, or a List value sets isLuaQuery, which
                // sends the query to the first branch below instead of plain key matching. The
                // formatted key for such a value is still built from the map's or list's string
                // form.
                if (dbValue instanceof Map) {
                    isLuaQuery = true;
                    Map<String, Object> dataRow = (Map<String, Object>) dbValue;
                    Set<String> operKeys = dataRow.keySet();
                    for (String operKey : operKeys) {
                        Object operValue = dataRow.get(operKey);
                        if ("=".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("=");
                            argslist.add(operValue);
                        } else if (">".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add(">");
                            argslist.add(operValue);
                        } else if (">=".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add(">=");
                            argslist.add(operValue);
                        } else if ("<".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("<");
                            argslist.add(operValue);
                        } else if ("<=".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("<=");
                            argslist.add(operValue);
                        } else if ("!=".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("!=");
                            argslist.add(operValue);
                        } else if ("like".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("like");
                            argslist.add(operValue);
                        } else if ("in".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("in");
                            if (operValue instanceof List) {
                                argslist.add(operValue);
                            } else {
                                List<Object> sublist = new ArrayList<Object>();
                                sublist.add(operValue);
                                argslist.add(sublist);
                            }
                        }
                    }
                } else if (dbValue instanceof List) {
                    isLuaQuery = true;
                    fieldList.add(keyName);
                    operatorList.add("in");
                    argslist.add(dbValue);
                } else {
                    fieldList.add(keyName);
                    operatorList.add("=");
                    argslist.add(dbValue);
                }
            }
            if (isLuaQuery) {//如果lua执行条件的查询,必须有字段信息
                List<String> results = null;
                LOGGER.info("... queryByLua 查询到结果集：" + results.size());
                for (String id : results) {
                    Map<String, String> dataMap = template.onQueryById(session.getEnt_id(),
                            this.getCollectionName(), id);
                    String data = JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            } else {
                // With no criteria at all, the whole collection is paged without sorting. The
                // argument order here is (limit, skip), while onQueryPageByCondition below takes
                // (skip, limit).
                if (keySet.size() < 1) {//没有单独条件直接查询
                    List<Map<String, String>> dataList = template.onQueryPage(session.getEnt_id(),
                            this.getCollectionName(), limit, skip, RedisConstant.Sort.nosort);
                    for (Map<String, String> dataMap : dataList) {
                        String data = JSON.toJSONString(dataMap);
                        T dataRow = JSON.parseObject(data, entityClass);
                        response.add(dataRow);
                    }
                } else {
                    // Matching row ids are fetched first, using the base key plus otherKeys, and
                    // the rows are then loaded by those ids in a second call.
                    List<String> dataList = template.onQueryPageByCondition(session.getEnt_id(),
                            RedisConstant.Sort.nosort, this.getCollectionName(), skip, limit,
                            redisQuery, otherKeys);
                    //根据id集合获取数据
                    List<Object> mapList = template.onQueryByIdList(session.getEnt_id(),
                            this.getCollectionName(), dataList);
                    for (Object dataMap : mapList) {
                        // Each row is converted by serializing it to JSON and parsing it into
                        // entityClass with fastjson, so stored field names must match the bean's
                        // properties.
                        String data = JSON.toJSONString(dataMap);
                        T dataRow = JSON.parseObject(data, entityClass);
                        response.add(dataRow);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the rows collected so far are returned, so the caller may
            // get a partial or empty list rather than an exception.
            LOGGER.error("onFind执行异常, 查询条件:query--" + query + ", collectionName--"
                    + collectionName);
            LOGGER.error(e.getMessage(), e);
        }
        return response;
    }

    protected Document onDefaultRowInsert(Query query, Update update) {
        // Builds the full row for a new insert in order of precedence: $set values first, then
        // $setOnInsert overriding any shared fields, then the query's own criteria overriding
        // both. For example, $set {a:1}, $setOnInsert {a:2, b:3} and query {id:7} give {a:2, b:3,
        // id:7}.
        Document dbInsert = new Document();
        Document dbUpdateObject = update.getUpdateObject();
        Object oDataSet = dbUpdateObject.get("$set");
        Object oDataInsert = dbUpdateObject.get("$setOnInsert");
        if ((oDataSet != null) && (oDataSet instanceof Document)) {
            dbInsert.putAll((Document) oDataSet);
        }
        if ((oDataInsert != null) && (oDataInsert instanceof Document)) {
            dbInsert.putAll((Document) oDataInsert);
        }
        dbInsert.putAll(query.getQueryObject());
        return dbInsert;
    }

    /**
     * Only the key field of the query is used. Other criteria do not narrow which row is upserted;
     * a new row also takes the values of the query.
     */
    @Override
    protected void onUpsert(ServiceSession session, RedisClient template, Query query,
                            Update update, String collectionName) {
        // The query is not flattened here, so the key field must be a top-level entry. If it is
        // missing, castToString yields null and that null is passed as the primary key.
        Document dbQuery = query.getQueryObject();
        String primaryKey = TypeUtils.castToString(dbQuery.get(this.getKeyfieldName()));
        Map<String, Object> updateRow = new HashMap<String, Object>();
        // The insert row starts from the query's criteria, so a $setOnInsert value for the same
        // field replaces the query's value. For example, query {id:7, s:"a"} with $setOnInsert
        // {s:"b"} gives an insert row of {id:7, s:"b"}.
        Map<String, Object> insertRow = new HashMap<String, Object>(dbQuery);
        Set<String> keys = update.getUpdateObject().keySet();
        // Operator names are matched ignoring case. $set fills only the update row and
        // $setOnInsert fills only the insert row. Any other update operator is not carried over.
        for (String keyname : keys) {
            if ("$set".equalsIgnoreCase(keyname)) {
                Document updateMap = (Document) update.getUpdateObject().get(keyname);
                updateRow.putAll(updateMap);
            } else if ("$setOnInsert".equalsIgnoreCase(keyname)) {
                Document insertMap = (Document) update.getUpdateObject().get(keyname);
                insertRow.putAll(insertMap);
            }
        }
        template.onRowUpsert(session.getEnt_id(), this.getCollectionName(), updateRow, insertRow,
                primaryKey, this.getIndexFields(), this.getKeepSeconds());
    }

    @Override
    protected int onInsertd(ServiceSession session, RedisClient template, JSONObject dataRow,
                            String collectionName) {
        // getString returns null when the row lacks the key field, and that null is passed on as
        // the primary key.
        String primaryKey = dataRow.getString(this.getKeyfieldName());
        template.onRowInsert(session.getEnt_id(), this.getCollectionName(), dataRow, primaryKey,
                this.getIndexFields(), this.getKeepSeconds());
        // The count is always 1; nothing returned by onRowInsert is read.
        return 1;
    }

    @Override
    protected void onInsert(ServiceSession session, RedisClient template, JSONObject dataRow,
                            String collectionName) {
        // Does the same as onInsertd, without returning a row count.
        String primaryKey = dataRow.getString(this.getKeyfieldName());
        template.onRowInsert(session.getEnt_id(), this.getCollectionName(), dataRow, primaryKey,
                this.getIndexFields(), this.getKeepSeconds());
    }

    @Override
    protected void onRemove(ServiceSession session, RedisClient template, Query query,
                            String collectionName) {
        Document dbQuery = query.getQueryObject();
        // Only the key field's value picks the row. For example, query {id:"42", status:"x"}
        // deletes row "42" whatever its status.
        String primaryKey = TypeUtils.castToString(dbQuery.get(this.getKeyfieldName()));
        template.onRowDelete(session.getEnt_id(), this.getCollectionName(), primaryKey,
                this.getIndexFields());
    }

    public <T> T dataQueryById(Long id) {
        return null;
    }

    @Override
    public <T> T dataQueryFirst(Query query) {
        return null;
    }

    public <T> T dataQueryFirst(JSONObject paramsObject) {
        return null;
    }

    public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject) {
        return null;
    }

    public <T> T dataQueryFirst(JSONObject paramsObject, Class<T> classzz) {
        return null;
    }

    public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject,
                                Class<T> classzz) {
        return null;
    }

    public <T> T dataQueryFirst(JSONObject paramsObject, String collectionName, Class<T> classzz) {
        return null;
    }

    public <T> T dataQueryFirst(ServiceSession session, JSONObject paramsObject,
                                String collectionName, Class<T> classzz) {
        return null;
    }

    public <T> List<T> dataQuery(JSONObject paramsObject) {
        return null;
    }

    public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject) {
        return null;
    }

    public <T> List<T> dataQuery(JSONObject paramsObject, Class<T> classzz) {
        return null;
    }

    public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject, Class<T> classzz) {
        return null;
    }

    public <T> List<T> dataQuery(JSONObject paramsObject, String collectionName, Class<T> classzz) {
        return null;
    }

    public <T> List<T> dataQuery(ServiceSession session, JSONObject paramsObject,
                                 String collectionName, Class<T> classzz) {
        return null;
    }

    @Override
    public <T> List<T> dataQuery(Query query) {
        return null;
    }

    @Override
    public <T> T dataQueryFirst(ServiceSession session, Query query) {
        return null;
    }

    public <T> List<T> dataQueryTotal(Query query) {
        return null;
    }

    public <T> List<T> dataQueryTotal(JSONObject jsonObject) {
        return null;
    }

    public <T> List<T> dataQueryTotalPage(Query query) {
        return null;
    }

    public <T> List<T> dataQueryTotalPage(JSONObject jsonObject) {
        return null;
    }

    public ServiceResponse view(ServiceSession session, JSONObject paramsObject) {
        return null;
    }

    public ServiceResponse view(JSONObject paramsObject) {
        return null;
    }

    public <T> T viewWithBean(JSONObject paramsObject) throws Exception {
        return null;
    }

    public <T> T viewWithBean(ServiceSession session, JSONObject paramsObject) throws Exception {
        return null;
    }

    public <T> void batchInsert(List<T> list) throws Exception {

    }

    public <T> void batchInsert(List<T> list, int batch_rows) throws Exception {

    }

    public <T> void batchInsert(List<T> list, Set<String> beanFields) throws Exception {

    }

    public <T> void batchInsert(List<T> list, Set<String> beanFields, int batch_rows)
            throws Exception {

    }

    public Long count(JSONObject jsonObject) {
        return 0L;
    }

    public Long count(Query query) {
        return 0L;
    }

    public Object max(JSONObject jsonObject, String fieldName) {
        return null;
    }

    public Object max(Query query, String fieldName) {
        return null;
    }

    public Object min(JSONObject jsonObject, String fieldName) {
        return null;
    }

    public Object min(Query query, String fieldName) {
        return null;
    }

    public Object avg(JSONObject jsonObject, String fieldName) {
        return null;
    }

    public Object avg(Query query, String fieldName) {
        return null;
    }

    public Object sum(JSONObject jsonObject, String fieldName) {
        return null;
    }

    public Object sum(Query query, String fieldName) {
        return null;
    }

    public int onRemoved(Query query) {
        return 0;
    }

    public <T> int batchUpdateByIds(List<T> list, Set<String> keys) throws Exception {
        return 0;
    }

    public <T> T onInsertRtnBean(JSONObject paramsObject) {
        return null;
    }

    public <T> T onInsertRtnBean(ServiceSession session, JSONObject paramsObject) {
        return null;
    }

    public <T> List<T> onInsertListRtnBean(JSONObject paramsObject) {
        return null;
    }

    public <T> List<T> onInsertListRtnBean(ServiceSession session, JSONObject paramsObject) {
        return null;
    }

}
