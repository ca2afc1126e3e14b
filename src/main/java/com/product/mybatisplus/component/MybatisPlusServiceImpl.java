/*
 * Generic CRUD base for MyBatis-Plus services. Each subclass fixes a mapper type M and an entity
 * type T, and every instance reads the entity class from the subclass's generic superclass.
 * onQuery builds an entity-equality query with checked sorting and paging. The write methods go
 * through the injected mapper and reply with the @TableId field's name and value, found by
 * reflection. Most write failures are caught and returned as failure responses with code "10000";
 * onQuery and the insert call in onInsert throw instead.
 */
package com.product.mybatisplus.component;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.product.exception.ServiceRuntimeException;
import com.product.model.BaseQueryModel;
import com.product.model.BeanConstant;
import com.product.model.ServiceResponse;
import com.product.mybatisplus.mapper.CommonMapper;
import com.product.util.CopyUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * 基于mybatisplus简单的集成
 */
@SuppressWarnings({"unchecked"})
public abstract class MybatisPlusServiceImpl<M extends CommonMapper<T>, T> extends
        ServiceImpl<M, T> {
    @Autowired
    protected M commonMapper;

    private Class<T> entityClass;

    {
        // Needs a subclass that names concrete type arguments, e.g. FooService extends
        // MybatisPlusServiceImpl<FooMapper, Foo>, where index 1 is T. A further subclass has a
        // superclass that is not parameterized, and the cast throws ClassCastException.
        Type[] types = ((ParameterizedType) getClass().getGenericSuperclass())
            .getActualTypeArguments();
        entityClass = (Class<T>) types[1];
    }

    public ServiceResponse onQuery(T entityVo) {
        // Paging and sort fields come only from BaseQueryModel, so any other entity is rejected.
        if (!(entityVo instanceof BaseQueryModel)) {
            throw new RuntimeException("实体类" + entityClass.getName() + "未继承BaseQueryModel");
        }
        BaseQueryModel pageCondition = (BaseQueryModel) entityVo;
        // The copy into entityClass becomes the query entity, so its non-null fields turn into
        // equality conditions.
        T entity = CopyUtil.copy(entityVo,entityClass);
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.setEntity(entity);
        //处理排序
        String orderField = pageCondition.getOrder_field();
        // The field is checked against table metadata so that only a known column or property
        // reaches ORDER BY.
        if (!StringUtils.isEmpty(orderField) && !isSortableColumn(orderField)) {
            throw new ServiceRuntimeException("10000",
                String.format("排序字段[%s]不存在", orderField));
        }
        // A property name is sorted by its column.
        if (!StringUtils.isEmpty(orderField)) {
            TableInfo tableInfo = TableInfoHelper.getTableInfo(entityClass);
            String property = orderField;
            // For example, property 'createTime' with column 'create_time' becomes 'create_time'.
            // A value that matched as a column is kept as it is through orElse.
            orderField = property.equals(tableInfo.getKeyProperty()) ? tableInfo.getKeyColumn() : tableInfo.getFieldList().stream()
                .filter(f -> property.equals(f.getProperty())).map(f -> f.getColumn()).findFirst().orElse(property);
        }
        // Any direction other than "desc" (case-insensitive), including none, sorts ascending;
        // without an order field nothing is sorted.
        if (StringUtils.isEmpty(pageCondition.getOrder_direction()) || !"desc"
            .equals(pageCondition.getOrder_direction().toLowerCase())) {
            queryWrapper.orderByAsc(!StringUtils.isEmpty(orderField), orderField);
        } else {
            queryWrapper.orderByDesc(!StringUtils.isEmpty(orderField), orderField);
        }
        //处理分页参数
        Page page;
        // Both page_no and page_size must be set; if either is null, the defaults from
        // BeanConstant are used for both.
        if (null != pageCondition.getPage_no() && null != pageCondition.getPage_size()) {
            page = new Page(pageCondition.getPage_no().intValue(),
                pageCondition.getPage_size().intValue());
        } else {
            page = new Page(BeanConstant.QueryPage.DEFAULT_PAGENO.intValue(),
                BeanConstant.QueryPage.DEFAULT_PAGESIZE.intValue());
        }
        IPage<T> resultPage = commonMapper.selectPage((IPage) page, queryWrapper);
        JSONObject resultJson = new JSONObject();
        // Records are keyed by the lowercased @TableName value, and the total by total_results.
        resultJson.put(getTableName(), resultPage.getRecords());
        resultJson.put("total_results", resultPage.getTotal());
        return ServiceResponse.buildSuccess(resultJson);
    }

    public ServiceResponse onInsert(T entityVo) {
        // This runs outside the try, so an exception from the insert reaches the caller instead of
        // becoming a failure response.
        int result = commonMapper.insert(entityVo);
        try {
            if (result == 1) {
                JSONObject resultJson = new JSONObject();
                // The key value is read after the insert, so it is whatever id the entity holds at
                // that point.
                resultJson.put(getPrimaryKeyName(entityVo), getPrimaryKeyValue(entityVo));
                return ServiceResponse.buildSuccess(resultJson);
            }
            return ServiceResponse.buildFailure(null,"10000","新增失败!");
        } catch (Exception e) {
            e.printStackTrace();
            return ServiceResponse.buildFailure(null,"10000","新增失败->"+ e.getMessage());
        }
    }

    public ServiceResponse onUpdate(T entityVo) {
        try {
            // An empty key throws ServiceRuntimeException here, and the catch turns it into a
            // failure that carries its message.
            checkIdExists(entityVo);
            int result = commonMapper.updateById(entityVo);
            // Any non-negative count is treated as success, including 0 rows updated.
            if (result >= 0) {
                JSONObject resultJson = new JSONObject();
                resultJson.put(getPrimaryKeyName(entityVo), getPrimaryKeyValue(entityVo));
                return ServiceResponse.buildSuccess(resultJson);
            }
            return ServiceResponse.buildFailure(null,"10000","更新失败!");
        } catch (Exception e) {
            e.printStackTrace();
            return ServiceResponse.buildFailure(null,"10000","更新失败->"+ e.getMessage());
        }
    }

    /**
     * 保存
     */
    public ServiceResponse onSave(T entityVo) {
        T entity = CopyUtil.copy(entityVo,entityClass);
        T entityFull = entity;
        Object id = null; //保存的记录id
        String keyName = null;
        try {
            List<String> ignoreProperties = new ArrayList<>();
            // Only fields declared on the entity class itself are scanned, so a key or a null
            // field in a superclass is not seen.
            for (Field field : entity.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                String fieldName = field.getName();
                Object fieldValue = field.get(entity);
                if (field.isAnnotationPresent(TableId.class)) {
                    keyName = fieldName;
                    if (!StringUtils.isEmpty(fieldValue)) {
                        id = fieldValue;
                        entityFull = commonMapper.selectById((Serializable) id);
                        // No stored row with this id: the input is inserted with its id.
                        if (entityFull == null) {
                            entityFull = entity;
                            id = null;
                        }
                    }
                }
                // Null fields are left out of the copy so that they do not blank the stored
                // values.
                if (null == fieldValue) {
                    ignoreProperties.add(fieldName);
                }
            }
            // Copies only non-null input fields onto the stored row. Stored {id=5, name=a,
            // price=10} with input {id=5, price=12} is written as {id=5, name=a, price=12}. When
            // entityFull is entity, it copies onto itself.
            BeanUtils
                .copyProperties(entity, entityFull, ignoreProperties.toArray(new String[]{}));
            // An id reset to null because no row matched makes this an insert, which keeps the
            // input's own id.
            if (StringUtils.isEmpty(id)) {
                commonMapper.insert(entityFull);
            } else {
                commonMapper.updateById(entityFull);
            }
            // The key is read from entityFull, the object that was actually written.
            String keyValue = getPrimaryKeyValue(entityFull);
            JSONObject resultJson = new JSONObject();
            resultJson.put(keyName, keyValue);
            return ServiceResponse.buildSuccess(resultJson);
        } catch (Exception e) {
            e.printStackTrace();
            return ServiceResponse.buildFailure(null,"10000","保存失败->"+ e.getMessage());
        }
    }



    public ServiceResponse onDelete(T entityVo) {
        try {
            checkIdExists(entityVo);
            String id = getPrimaryKeyValue(entityVo);
            // Deletes by the String form of the key that getPrimaryKeyValue returns.
            int result = commonMapper.deleteById(id);
            // As in onUpdate, a count of 0 still reports success.
            if (result >= 0) {
                JSONObject resultJson = new JSONObject();
                resultJson.put(getPrimaryKeyName(entityVo), id);
                return ServiceResponse.buildSuccess(resultJson);
            }
            return ServiceResponse.buildFailure(null,"10000","删除失败!");
        } catch (Exception e) {
            e.printStackTrace();
            return ServiceResponse.buildFailure(null,"10000","删除失败->"+ e.getMessage());
        }
    }



    public ServiceResponse onBatchInsert(Collection<T> entryList){
        // saveBatch comes from ServiceImpl and reports only a boolean, so the response carries a
        // message and no ids.
        boolean status = saveBatch(entryList);
        if(status){
            return ServiceResponse.buildSuccess("操作成功！");
        }else{
            return ServiceResponse.buildFailure(null,"10000","操作失败！");
        }
    }

    public ServiceResponse onBatchSave(Collection<T> entryList){
        // saveOrUpdateBatch lets ServiceImpl choose insert or update for each entity.
        boolean status = saveOrUpdateBatch(entryList);
        if(status){
            return ServiceResponse.buildSuccess("操作成功！");
        }else{
            return ServiceResponse.buildFailure(null,"10000","操作失败！");
        }
    }

    // Returns false when MyBatis-Plus holds no TableInfo for entityClass. Columns match ignoring
    // case; property names must match exactly.
    private boolean isSortableColumn(String column) {
        TableInfo tableInfo = TableInfoHelper.getTableInfo(entityClass);
        if (tableInfo == null) {
            return false;
        }
        if (column.equalsIgnoreCase(tableInfo.getKeyColumn()) || column.equals(tableInfo.getKeyProperty())) {
            return true;
        }
        return tableInfo.getFieldList().stream()
            .anyMatch(f -> column.equalsIgnoreCase(f.getColumn()) || column.equals(f.getProperty()));
    }

    private String getTableName() {
        // Needs a @TableName on entityClass; the lowercased value keys the result of onQuery.
        TableName anno = entityClass.getAnnotation(TableName.class);
        String tableName = anno.value();
        return tableName.toLowerCase(); //表名转小写
    }

    // Keeps the name of the last declared field annotated with @TableId, or null when none is.
    // Reflection errors are printed and swallowed.
    private String getPrimaryKeyName(T entity) {
        String fieldName = null;
        try{
            for (Field field : entity.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(TableId.class)) {
                    fieldName = field.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldName;
    }

    // Returns the @TableId field's value as a String. The result is null when there is no such
    // field, or its value is null or an empty string. Errors are printed and leave null.
    private String getPrimaryKeyValue(T entity) {
        String id = null;
        try {
            for (Field field : entity.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object fieldValue = field.get(entity);
                if (field.isAnnotationPresent(TableId.class)) {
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

    // Throws ServiceRuntimeException with code 10000, naming the key field, when
    // getPrimaryKeyValue returns null.
    public void checkIdExists(T entity) {
        String name = getPrimaryKeyName(entity);
        String id = getPrimaryKeyValue(entity);
        if (StringUtils.isEmpty(id)) {
            throw new ServiceRuntimeException("10000",
                String.format("主键[%s]值不能为空", name));
        }
    }
}
