package com.product.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.model.BeanConstant;
import com.product.model.RowMap;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.TypeUtils;
import com.product.util.UniqueID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 抽象类服务层接口实现
 *
 * @param <X>
 * @param <Y>
 */
public abstract class BaseCompomentServiceImpl<X,Y> extends BaseServiceImpl<Y> {

    private String collectionName;
    private String keyfieldName;

    /* ======================================== getter and setter ================================================*/
    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getKeyfieldName() {
        return keyfieldName;
    }

    public void setKeyfieldName(String keyfieldName) {
        this.keyfieldName = keyfieldName;
    }

    /*============================================== 构造函数 ==============================================*/
    public BaseCompomentServiceImpl(String collectionName,String keyfieldName){
        setCollectionName(collectionName);
        setKeyfieldName(keyfieldName);
    }

    /* ============================ 模板抽象接口+数据抽象接口调整 =======================================*/
    /**
     * 获取数据模板
     * @return
     */
    protected abstract X getTemplate();

    /**
     * 查询总数调用接口
     * @param session
     * @param template
     * @param query
     * @param collectionName
     * @return
     */
    protected abstract long onCount(ServiceSession session, X template, Query query, String collectionName);

    /**
     * 查询结果调用接口
     * @param session
     * @param template
     * @param query
     * @param collectionName
     * @return
     */
    protected abstract <T>List<T> onFind(ServiceSession session, X template, Query query, Class<T> clazz, String collectionName);

    /**
     * 更新文档调用接口
     * @param session
     * @param template
     * @param query
     * @param update
     * @param collectionName
     */
    protected abstract void onUpsert(ServiceSession session, X template, Query query, Update update, String collectionName);

    /**
     * 新建数据到文档调用接口
     * @param session
     * @param template
     * @param dataObject
     * @param collectionName
     */
    protected abstract void onInsert(ServiceSession session, X template, JSONObject dataObject, String collectionName);

    /**
     * 从文档中删除数据调用接口
     * @param session
     * @param template
     * @param query
     * @param collectionName
     */
    protected abstract void onRemove(ServiceSession session, X template, Query query, String collectionName);



    /*================================== 查询操作钩子 =======================================*/
    /**
     * 查询操作前钩子函数
     * @param session
     * @param criteria
     */
    protected void onBeforeQuery(ServiceSession session, Criteria criteria) {
        // 子类继承
    }

    /**
     * 查询操作后钩子函数
     * @param dataList
     */
    protected void onAfterQuery(List<RowMap> dataList) {
        // 标准操作
        for (RowMap dataMap : dataList) {
            onRowAfterQuery(dataMap);
        }
    }

    /**
     * （通用类）禁止查询其他企业数据
     * @param session
     * @param params
     */
    protected void onDifferentWarning(ServiceSession session, JSONObject params) throws Exception {
        if (params != null && params.containsKey("ent_id")) {
            long paramsEntID = params.getLongValue("ent_id");
            if (session.getEnt_id() != paramsEntID)
                throw new Exception(String.format("请求参数的企业ID【%1$d】和登录企业ID【%2$d】不一致！", paramsEntID, session.getEnt_id()));
        }
    }

    /**
     * （标准查询）对参数的变换接口
     * @param session
     * @param params
     */
    protected void onQueryForEntID(ServiceSession session, JSONObject params) throws Exception {
        // 强制企业ID
        onDifferentWarning(session, params);
        params.put("ent_id", session.getEnt_id());
    }

    /**
     * （系统扩展）查询结果记录遍历回调
     * @param dataMap
     */
    protected void onRowAfterQuery(RowMap dataMap) {
        if (dataMap.containsKey(getKeyfieldName())) {
            dataMap.put(getKeyfieldName(), TypeUtils.castToString(dataMap.get(getKeyfieldName())));
        }
    }

    /**
     * 查询参数解析一条
     * @param criteria
     * @param keyName
     * @param keyValue
     * @return
     */
    protected Criteria onParseParamsOne(Criteria criteria, String keyName, Object keyValue) {
        if (keyValue instanceof Map) {
            Map<String, Object> paramsMap = (Map<String, Object>)keyValue;
            Set<String> keySet = paramsMap.keySet();
            List<Criteria> criteriaList = new ArrayList<>();
            for(String subKey : keySet) {
                Object subValue = paramsMap.get(subKey);
                if ("$gt".equalsIgnoreCase(subKey) || ">".equalsIgnoreCase(subKey)) {
                    // 大于
                    Criteria criteriaMap = Criteria.where(keyName).gt(subValue);
                    criteriaList.add(criteriaMap);
                } else if ("$gte".equalsIgnoreCase(subKey) || ">=".equalsIgnoreCase(subKey)) {
                    // 大于等于
                    Criteria criteriaMap = Criteria.where(keyName).gte(subValue);
                    criteriaList.add(criteriaMap);
                } else if ("$lt".equalsIgnoreCase(subKey) || "<".equalsIgnoreCase(subKey)) {
                    // 小于
                    Criteria criteriaMap = Criteria.where(keyName).lt(subValue);
                    criteriaList.add(criteriaMap);
                } else if ("$lte".equalsIgnoreCase(subKey) || "<=".equalsIgnoreCase(subKey)) {
                    // 小于等于
                    Criteria criteriaMap = Criteria.where(keyName).lte(subValue);
                    criteriaList.add(criteriaMap);
                } else if ("$ne".equalsIgnoreCase(subKey) || "!=".equalsIgnoreCase(subKey) || "<>".equalsIgnoreCase(subKey)) {
                    // 不等于
                    Criteria criteriaMap = Criteria.where(keyName).ne(subValue);
                    criteriaList.add(criteriaMap);
                } else if ("$like".equalsIgnoreCase(subKey) || "like".equalsIgnoreCase(subKey)) {
                    // like
                    Criteria criteriaMap = Criteria.where(keyName).regex(subValue.toString());
                    criteriaList.add(criteriaMap);
                } else if ("$in".equalsIgnoreCase(subKey) || "in".equalsIgnoreCase(subKey)) {
                    Criteria criteriaMap = subValue instanceof Collection
                            ? Criteria.where(keyName).in((Collection<?>) subValue)
                            : Criteria.where(keyName).in(subValue);
                    criteriaList.add(criteriaMap);
                }
            }
            if (criteria == null) {
                if (criteriaList.size() > 0) {
                    Criteria[] c = new Criteria[criteriaList.size()];
                    criteria = new Criteria().andOperator(criteriaList.toArray(c));
                }
            } else {
                if (criteriaList.size() > 0) {
                    Criteria[] c = new Criteria[criteriaList.size()];
                    criteria.andOperator(criteriaList.toArray(c));
                }
            }
        } else if (keyValue instanceof List) {
            if (criteria == null) {
                criteria = Criteria.where(keyName).in((List<?>) keyValue);
            } else {
                criteria.and(keyName).in((List<?>) keyValue);
            }
        } else {
            if (criteria == null) {
                criteria = Criteria.where(keyName).is(keyValue);
            } else {
                criteria.and(keyName).is(keyValue);
            }
        }
        return criteria;
    }

    /** QUERY 标准查询
     * 查询列表接口
     * @param session
     * @param paramsObject
     * @return
     */
    public ServiceResponse onQuery(ServiceSession session, JSONObject paramsObject) {
        // 参数检查
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        // 参数检查
        if (StringUtils.isEmpty(paramsObject)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        X template = getTemplate();

        // 包含查询属性(但不包含在查询条件中)
        Map<String,Integer> keyMap = new HashMap<>();
        keyMap.put("fields", 1);
        keyMap.put("order_field", 1);
        keyMap.put("order_direction", 1);
        keyMap.put("page_no", 1);
        keyMap.put("page_size", 1);

        // 查询企业（强制在参数中指定）
        try {
            onQueryForEntID(session, paramsObject);
        } catch (Exception e) {
            return ServiceResponse.buildFailure(session, "10000", e.getMessage());
        }

        // 查询对象
        if (paramsObject.containsKey(getKeyfieldName())) {
            Object keyValue = paramsObject.get(getKeyfieldName());
            if (keyValue != null) {
                if (keyValue instanceof Long) {
                    paramsObject.put(getKeyfieldName(), TypeUtils.castToLong(paramsObject.get(getKeyfieldName())));
                } else if (keyValue instanceof Map){
                    keyMap.remove(getKeyfieldName());
                }
            }
        }

        // 循环处理参数
        Set<String> keySet = paramsObject.keySet();
        // 组装查询条件
        Criteria criteria = null;
        for (String keyName : keySet) {
            // 不在列表的字段字段加入到查询条件中
            if (keyMap.containsKey(keyName)) continue;

            criteria = onParseParamsOne(criteria, keyName, paramsObject.get(keyName));
        }

        // before query
        onBeforeQuery(session, criteria);

        Query query = null;
        if (criteria != null) {
            query = new Query(criteria);
        } else {
            query = new Query();
        }

        long rowCount = onCount(session, template, query, getCollectionName());

        JSONObject response = new JSONObject();
        response.put("total_results", rowCount);
        // 无论总数多少都执行分页查询
        rowCount = 1L;

        if (rowCount > 0) {
            Integer pageno = BeanConstant.QueryPage.DEFAULT_PAGENO;
            Integer pageSize = BeanConstant.QueryPage.DEFAULT_PAGESIZE;
            if (paramsObject.containsKey("page_no")) {
                pageno = paramsObject.getInteger("page_no") - 1;
            }
            if (paramsObject.containsKey("page_size")) {
                pageSize = paramsObject.getInteger("page_size");
            }
            if (pageno < 0) {
                pageno = 0;
            }
            query.with(new PageRequest(pageno, pageSize));
            // 执行查询
            List<RowMap> dataList = onFind(session, template, query, RowMap.class, getCollectionName());
            // 结果过滤
            onAfterQuery(dataList);

            response.put(getCollectionName(), dataList);
        } else {
            response.put(getCollectionName(), new ArrayList<>());
        }

        return ServiceResponse.buildSuccess(response);

    }


    /*================================== 更新操作钩子 ======================================*/
    /**
     * 修改更新操作前钩子函数
     * @param session
     * @param criteria
     * @param update
     */
    protected void onBeforeUpdate(ServiceSession session, Criteria criteria, Update update) {
        // 子类继承
    }

    /**
     * （实质调用）更新操作
     * @param session
     * @param template
     * @param query
     * @param update
     */
    protected void doUpdate(ServiceSession session, X template, Query query, Update update) {
        onUpsert(session, template, query, update, getCollectionName());
    }

    /**
     * （标准更新）对参数的变换接口
     * @param session
     * @param params
     */
    protected void onRowUpdateForEntID(ServiceSession session, JSONObject params) throws Exception {
        onDifferentWarning(session, params);
        params.put("ent_id", session.getEnt_id());
    }

    /**
     * （系统扩展）更新操作后钩子函数
     * @param template
     * @param query
     * @param params
     */
    protected void onAfterRowUpdate(X template, Query query, JSONObject params) {
        // 子类继承
    }


    /** UPDATE 标准更新
     * 更新数据接口
     * @param session
     * @param paramsObject
     * @return
     */
    @Transactional(propagation= Propagation.REQUIRED)
    public ServiceResponse onUpdate(ServiceSession session, JSONObject paramsObject) {
        // 参数检查
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        // 参数检查
        if (StringUtils.isEmpty(paramsObject)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        X template = getTemplate();

        if (paramsObject.containsKey(getCollectionName())) {
            Object dataObject = paramsObject.get(getCollectionName());
            if (dataObject != null && dataObject instanceof List) {
                JSONArray paramsArray = paramsObject.getJSONArray(getCollectionName());
                for (int i = 0; i < paramsArray.size(); i++) {
                    JSONObject params = paramsArray.getJSONObject(i);

                    // parse params
                    try {
                        onRowUpdateForEntID(session, params);
                    } catch (Exception e) {
                        return ServiceResponse.buildFailure(session, "10000", e.getMessage());
                    }

                    // 内部ID检查
                    if (params.containsKey(getKeyfieldName())) {
                        if (StringUtils.isEmpty(params.get(getKeyfieldName()))) {
                            params.put(getKeyfieldName(), UniqueID.getUniqueID(true));
                        } else {
                            params.put(getKeyfieldName(), TypeUtils.castToLong(params.get(getKeyfieldName())));
                        }
                    } else {
                        return ServiceResponse.buildFailure(session, "50000", "请求条件缺内部ID关键字{0}", getKeyfieldName());
                    }

                    // 参数分离
                    Map<String,Integer> keyMap = new HashMap<>();
                    keyMap.put(getKeyfieldName(), 1);
                    Criteria criteria = Criteria.where(getKeyfieldName()).is(params.get(getKeyfieldName()));

                    // 强制企业ID
                    if (params.containsKey("ent_id") && !"ent_id".equals(getKeyfieldName())) {
                        criteria.and("ent_id").is(params.get("ent_id"));
                        keyMap.put("ent_id", 1);
                    }

                    Update update = new Update();
                    // 循环处理参数
                    Set<String> keySet = params.keySet();
                    for (String keyName : keySet) {
                        // 在列表中字段，不允许修改
                        if (keyMap.containsKey(keyName)) continue;

                        // 字段转换
                        onAssistMap(update, params, keyName);
                    }
                    // 操作前钩子
                    onBeforeUpdate(session, criteria, update);

                    Query query = new Query(criteria);

                    System.out.println(query.toString());

                    doUpdate(session, template, query, update);
                    // 操作完成后钩子
                    onAfterRowUpdate(template, query, params);
                }
            }
        } else {
            Map<String,Integer> keyMap = new HashMap<>();

            keyMap.put(getKeyfieldName(), 1);

            // parse params
            try {
                onRowUpdateForEntID(session, paramsObject);
            } catch (Exception e) {
                return ServiceResponse.buildFailure(session, "10000", e.getMessage());
            }
            // 强制企业ID
            keyMap.put("ent_id", 1);

            // 内部ID检查
            if (paramsObject.containsKey(getKeyfieldName())) {
                if (StringUtils.isEmpty(paramsObject.get(getKeyfieldName()))) {
                    paramsObject.put(getKeyfieldName(), UniqueID.getUniqueID(true));
                } else {
                    paramsObject.put(getKeyfieldName(), TypeUtils.castToLong(paramsObject.get(getKeyfieldName())));
                }
            } else {
                return ServiceResponse.buildFailure(session, "50000", "请求条件缺内部ID关键字{0}", getKeyfieldName());
            }

            // 参数分离
            Criteria criteria = Criteria.where(getKeyfieldName()).is(paramsObject.get(getKeyfieldName()));
            // 强制企业ID
            if (paramsObject.containsKey("ent_id") && !"ent_id".equals(getKeyfieldName())) {
                criteria.and("ent_id").is(paramsObject.get("ent_id"));
                keyMap.put("ent_id", 1);
            }

            Update update = new Update();
            // 循环处理参数
            Set<String> keySet = paramsObject.keySet();
            for (String keyName : keySet) {
                // 在列表中字段，不允许修改
                if (keyMap.containsKey(keyName)) continue;

                // 字段转换
                onAssistMap(update, paramsObject, keyName);
            }
            // 操作前钩子
            onBeforeUpdate(session, criteria, update);
            Query query = new Query(criteria);
            doUpdate(session, template, query, update);
            // 操作完成后钩子
            onAfterRowUpdate(template, query, paramsObject);
        }

        JSONObject response = new JSONObject();
        return ServiceResponse.buildSuccess(response);
    }

    /*================================== 添加操作钩子 ====================================*/
    /**
     * 添加操作前钩子函数
     * @param session
     * @param dataRow
     */
    protected void onBeforeInsert(ServiceSession session, JSONObject dataRow) {
        // 子类继承
    }

    /**
     * （实质调用）添加操作
     * @param session
     * @param template
     * @param dataRow
     */
    protected void doInsert(ServiceSession session, X template, JSONObject dataRow) {
        onInsert(session, template, dataRow, getCollectionName());
    }

    /**
     * （系统扩展）添加操作后钩子函数
     * @param template
     * @param dataRow
     */
    protected void onAfterRowInsert(X template, JSONObject dataRow) {
        // 子类继承
    }

    /**
     * INSERT 标准插入
     * 添加数据接口
     * @param session
     * @param paramsObject
     * @return
     */
    @Transactional(propagation= Propagation.REQUIRED)
    public ServiceResponse onInsert(ServiceSession session, JSONObject paramsObject) {
        // 参数检查
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        // 参数检查
        if (StringUtils.isEmpty(paramsObject)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        X template = getTemplate();

        if (paramsObject.containsKey(getCollectionName())) {
            Object dataObject = paramsObject.get(getCollectionName());
            if (dataObject != null && dataObject instanceof List) {
                JSONArray paramsArray = paramsObject.getJSONArray(getCollectionName());
                for (int i = 0; i < paramsArray.size(); i++) {
                    JSONObject params = paramsArray.getJSONObject(i);

                    // 强制企业ID
                    if (!params.containsKey("ent_id"))
                        params.put("ent_id", session.getEnt_id());

                    // 内部ID检查
                    if (params.containsKey(getKeyfieldName())) {
                        if (StringUtils.isEmpty(params.get(getKeyfieldName()))) {
                            params.put(getKeyfieldName(), UniqueID.getUniqueID(true));
                        } else {
                            params.put(getKeyfieldName(), TypeUtils.castToLong(params.get(getKeyfieldName())));
                        }
                    } else {
                        return ServiceResponse.buildFailure(session, "50000", "请求条件缺内部ID关键字{0}", getKeyfieldName());
                    }

                    // 参数分离
                    JSONObject dataRow = new JSONObject();
                    // 循环处理参数
                    Set<String> keySet = params.keySet();
                    for (String keyName : keySet) {
                        // 字段转换
                        onAssistMap(dataRow, params, keyName, keyName);
                    }

                    // 操作前钩子
                    onBeforeInsert(session, dataRow);

                    // 添加
                    doInsert(session, template, dataRow);

                    // 添加后钩子
                    onAfterRowInsert(template, dataRow);
                }
            }
        } else {
            Map<String,Integer> keyMap = new HashMap<>();

            keyMap.put(getKeyfieldName(), 1);

            // 强制企业ID
            if (!paramsObject.containsKey("ent_id"))
                paramsObject.put("ent_id", session.getEnt_id());

            // 内部ID检查
            if (paramsObject.containsKey(getKeyfieldName())) {
                if (StringUtils.isEmpty(paramsObject.get(getKeyfieldName()))) {
                    paramsObject.put(getKeyfieldName(), UniqueID.getUniqueID(true));
                } else {
                    paramsObject.put(getKeyfieldName(), TypeUtils.castToLong(paramsObject.get(getKeyfieldName())));
                }
            } else {
                return ServiceResponse.buildFailure(session, "50000", "请求条件缺内部ID关键字{0}", getKeyfieldName());
            }

            // 参数分离
            JSONObject dataRow = new JSONObject();
            // 循环处理参数
            Set<String> keySet = paramsObject.keySet();
            for (String keyName : keySet) {
                // 字段转换
                onAssistMap(dataRow, paramsObject, keyName, keyName);
            }

            // 操作前钩子
            onBeforeInsert(session, dataRow);

            // 添加
            doInsert(session, template, dataRow);

            // 添加后钩子
            onAfterRowInsert(template, dataRow);
        }

        JSONObject response = new JSONObject();
        return ServiceResponse.buildSuccess(response);
    }


    /*=============================
     * 删除操作钩子 ===================*/
    /**
     * 删除操作前钩子函数
     * @param session
     * @param criteria
     */
    protected void onBeforeDelete(ServiceSession session, Criteria criteria) {
        // 子类继承
    }

    /**
     * （实质调用）删除操作
     * @param session
     * @param template
     * @param query
     */
    protected void doDelete(ServiceSession session, X template, Query query) {
        onRemove(session, template, query, getCollectionName());
    }

    /**
     * （标准删除）对参数的变换接口
     * @param session
     * @param params
     */
    protected void onDeleteForEntID(ServiceSession session, JSONObject params) throws Exception {
        onDifferentWarning(session, params);
        params.put("ent_id", session.getEnt_id());
    }

    /** DELETE 标准删除
     * 删除单个或多个记录【慎重使用，条件有限制】
     * @param session
     * @param paramsObject
     * @return
     */
    @Transactional(propagation= Propagation.REQUIRED)
    public ServiceResponse onDelete(ServiceSession session, JSONObject paramsObject) {
        // 参数检查
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        // 参数检查
        if (StringUtils.isEmpty(paramsObject)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        X template = getTemplate();

        if (paramsObject.containsKey(getCollectionName())) {
            Object dataObject = paramsObject.get(getCollectionName());
            if (dataObject != null && dataObject instanceof List) {
                JSONArray paramsArray = paramsObject.getJSONArray(getCollectionName());
                for (int i = 0; i < paramsArray.size(); i++) {
                    // 包含查询属性(但不包含在查询条件中)
                    Map<String,Integer> keyMap = new HashMap<>();
                    keyMap.put("fields", 1);
                    keyMap.put("order_field", 1);
                    keyMap.put("order_direction", 1);
                    keyMap.put("page_no", 1);
                    keyMap.put("page_size", 1);

                    JSONObject params = paramsArray.getJSONObject(i);

                    // parse params
                    try {
                        onDeleteForEntID(session, params);
                    } catch (Exception e) {
                        return ServiceResponse.buildFailure(session, "10000", e.getMessage());
                    }

                    // 查询对象
                    if (params.containsKey(getKeyfieldName())) {
                        params.put(getKeyfieldName(), TypeUtils.castToLong(params.get(getKeyfieldName())));
                    }

                    // 循环处理参数
                    Set<String> keySet = params.keySet();
                    // 组装查询条件
                    Criteria criteria = null;
                    for (String keyName : keySet) {
                        // 不在列表的字段字段加入到查询条件中
                        if (keyMap.containsKey(keyName)) continue;

                        criteria = onParseParamsOne(criteria, keyName, params.get(keyName));
                    }

                    if (criteria != null) {
                        // before delete
                        onBeforeDelete(session, criteria);

                        Query query = new Query(criteria);

                        doDelete(session, template, query);
                    }
                }
            }
        } else {
            // 包含查询属性(但不包含在查询条件中)
            Map<String,Integer> keyMap = new HashMap<>();
            keyMap.put("fields", 1);
            keyMap.put("order_field", 1);
            keyMap.put("order_direction", 1);
            keyMap.put("page_no", 1);
            keyMap.put("page_size", 1);

            // parse params
            try {
                onDeleteForEntID(session, paramsObject);
            } catch (Exception e) {
                return ServiceResponse.buildFailure(session, "10000", e.getMessage());
            }

            // 查询对象
            if (paramsObject.containsKey(getKeyfieldName())) {
                paramsObject.put(getKeyfieldName(), TypeUtils.castToLong(paramsObject.get(getKeyfieldName())));
            }

            // 循环处理参数
            Set<String> keySet = paramsObject.keySet();
            // 组装查询条件
            Criteria criteria = null;
            for (String keyName : keySet) {
                // 不在列表的字段字段加入到查询条件中
                if (keyMap.containsKey(keyName)) continue;

                criteria = onParseParamsOne(criteria, keyName, paramsObject.get(keyName));
            }

            if (criteria != null) {
                // before delete
                onBeforeDelete(session, criteria);

                Query query = new Query(criteria);

                doDelete(session, template, query);
            }
        }

        JSONObject response = new JSONObject();
        return ServiceResponse.buildSuccess(response);
    }
}
