/*
 * Restricts the rows that non-admin users can read by building SQL conditions from data-range
 * rules kept in Redis. The annotation hooks both executor query forms and update, and isIntercept
 * decides from the session whether to filter at all. For a table, onTableRangeReader finds which
 * influence codes apply and which column each one guards. getStationCondition turns each code into
 * the set of values allowed for the session's enterprise and station. getWhere joins these into
 * one IN condition per column, or returns an always-false condition when a set is empty.
 */
package com.product.storage.myshop.filter;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.product.model.ServiceSession;
import com.product.storage.base.filter.BaseExecutorWrapper;
import com.product.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.StringUtils;

/**
 * The six-argument query form is the one that carries a BoundSql, which the base interceptor reads
 * from argument index 5.
 */
@Intercepts({
        @Signature(type = Executor.class,
                method = "query",
                args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class,CacheKey.class, BoundSql.class}),
        @Signature(type = Executor.class,
                method = "query",
                args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class,
                method = "update",
                args = {MappedStatement.class, Object.class})
})
public class MyShopExecutorWrapper extends BaseExecutorWrapper implements Interceptor {

    //判断是否拦截
    @Override
    public boolean isIntercept(){
        // Until SpringContext reports its initialization complete, every call passes through
        // unfiltered.
        if(!SpringContext.isInitComplete()){
            return false;
        }
        ServiceSession session = SpringContext.getSession();
        // Filtering applies only when the admin flag is present and false; a missing session or a
        // null flag lets the call pass unfiltered.
        if(session!=null&&session.getRoleAdmin()!=null&&!session.getRoleAdmin()){
            return true;
        }
        return false;
    }

    @Override
    public boolean isIntercept(String statement){
        // Every SQL string passes the statement-level check, so the session check above alone
        // decides.
        return true;
    }

    public boolean isIntercept(ServiceSession session){
        return  !session.getRoleAdmin();
    }

    public Map<String,String> onTableRangeReader(StringRedisTemplate redisTemplate , Long entId , String tableName,String moduleCode){
        Map<String,String> response = new HashMap<>();
        // This Redis set lists the table names that have data-range rules for the enterprise; a
        // table not in it yields an empty map, and so no condition.
        String dataKey = String.format("DataRange:table:Ent%1$d",entId);
        if (redisTemplate.opsForSet().isMember(dataKey, tableName)){
            //有需要数据范围控制的基础信息

            String tableKey = String.format("DataRange:table:ent%1$d:%2$s",entId,tableName);
            Map<Object, Object> dataMap = redisTemplate.opsForHash().entries(tableKey);
            Iterator<Object> iterator = dataMap.keySet().iterator();
            while (iterator.hasNext()){
                Object influenceKey = iterator.next(); //影响数据范围代码
                String columnName = "";
                String moduleState = "all"; //影响条件
                String keyValue = dataMap.get(influenceKey).toString();
                // Each hash value has the form column:state, with empty pieces dropped;
                // store_id:def gives column store_id and state def, while store_id alone keeps the
                // state all.
                List<String> vList = Splitter.on(":").omitEmptyStrings().splitToList(keyValue);
                if(vList.size() > 1){
                    columnName = vList.get(0); //字段
                    moduleState = vList.get(1); //影响条件
                } else if (vList.size() > 0){
                    columnName = vList.get(0);
                }

                //如果moduleState=def，表示使用的是默认权限，需要查找当前权限关联的模块是否默认权限
                if ("def".equalsIgnoreCase(moduleState)){
                    // With state def, the code counts only if the set for the session's module
                    // code lists it; any other state adds it unconditionally.
                    String moduleKey = String.format("DataRange:module:Ent%1$d:%2$s",entId,moduleCode);
                    Set<String> influenceSet = redisTemplate.opsForSet().members(moduleKey);
                    if(influenceSet.contains(influenceKey.toString())){
                        //使用默认条件
                        response.put(influenceKey.toString(), columnName);
                    }
                }else {
                    response.put(influenceKey.toString(), columnName);
                }

            }
        }
        return response;
    }

    public Map<String,Set<String>> getStationCondition(StringRedisTemplate redisTemplate ,ServiceSession session,Map<String,String> influenceMap){
        Map<String,Set<String>> response = new HashMap<>();
        Iterator<String> iterator = influenceMap.keySet().iterator();
        while (iterator.hasNext()){
            String influenceCode  = iterator.next();
            String columnName  = influenceMap.get(influenceCode);
            // Allowed values are stored per enterprise, station and influence code; enterprise 3,
            // station 7 and code area read the key DataRange:Ent3:7:area.
            String dataKey = String.format("DataRange:Ent%1$d:%2$d:%3$s",session.getEnt_id(),session.getStationId(),influenceCode);
            Set<String> dataSet = redisTemplate.opsForSet().members(dataKey);
            // The result is keyed by column, so when two codes name the same column, only the set
            // from whichever comes later in the map's iteration order is kept.
            response.put(columnName,dataSet);
        }
        return response;
    }

    @Override
    public String getWhere(String collectionName,String collectionAlias){
        String response = "";
        //获取当前操作数据库的表名
        String tableName = collectionName.toLowerCase();

        // 1 判断权限数据范围条件,影响要素


        //2、根据影响数据范围要素列表及用户信息查询条件范围

        ServiceSession session = SpringContext.getSession();

        // The lowercased table name and the session's enterprise and module code select the rules;
        // the session's station then picks the allowed values.
        Map<String, String> influenceMap = onTableRangeReader(this.getRedisTemplate(), session.getEnt_id(), tableName, session.getModuleCode());

        Map<String, Set<String>> conditionMap = getStationCondition(this.getRedisTemplate(), session, influenceMap);

        System.out.println(String.format("--------->表名:%1$s 别名:%2$s 条件:%3$s",tableName,collectionAlias,JSON.toJSONString(conditionMap)));

        List<String> condList = new ArrayList<>();
        Iterator<String> iterator = conditionMap.keySet().iterator();
        while (iterator.hasNext()){
            String columnName = iterator.next();
            Set<String> dataSet = conditionMap.get(columnName);
            // An empty allowed set means no access, so the whole result becomes a condition that
            // is never true, with the column named in a SQL comment, and the remaining columns are
            // skipped.
            if(dataSet.isEmpty()){
                return String.format("1=2 /*%1$s 无权限*/",columnName);
            }

            // With alias t and values S1 and S2 for store_id, this builds t.store_id in
            // ('S1','S2'); without an alias the column stays unqualified. Values are inserted as
            // quoted text.
            if(!StringUtils.isEmpty(collectionAlias)){
                condList.add(String.format("%1$s.%2$s in ('%3$s')",collectionAlias,columnName,Joiner.on("','").join(dataSet)));
            }else {
                response = String.format("%1$s in ('%2$s')",columnName,Joiner.on("','").join(dataSet));
                condList.add(response);
            }
        }

        // Conditions for several columns are joined with AND; when no rules apply, the result is
        // an empty string.
        response = Joiner.on(" AND ").join(condList);

        return  response;
    }


}
