/*
 * Applies data-permission filtering to SQL run through MyBatis executor calls. intercept first
 * asks the no-argument isIntercept hook. It then reads the SQL from the bound statement and asks
 * the string isIntercept hook. Next it parses the SQL with Druid and passes each select statement
 * to onStatement from the parent class, then lets the call proceed. setProperties supplies the
 * database type used for parsing.
 */
package com.product.storage.base.filter;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.fastjson.JSONObject;
import com.product.util.SpringContext;
import com.product.util.UniqueID;

import java.util.List;
import java.util.Properties;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.StringUtils;

public abstract class BaseExecutorWrapper extends CollectionSelectWrapper implements Interceptor{

    private static final Logger log = LoggerFactory.getLogger(BaseExecutorWrapper.class);
    /**
     * Filled by the setter, or looked up from the Spring context on first use by getRedisTemplate.
     */
    private StringRedisTemplate redisTemplate;

    public StringRedisTemplate getRedisTemplate() {
        // StringUtils.isEmpty treats a null reference as empty, so a template set through the
        // setter is kept and only a missing one triggers the bean lookup.
        if (StringUtils.isEmpty(this.redisTemplate)){
            this.redisTemplate = SpringContext.getContext().getBean(StringRedisTemplate.class);
        }
        return  this.redisTemplate;
    }
    public void setRedisTemplate(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        //初始化
        long interceptID = UniqueID.getUniqueID();
        // The ID tags every log line of this call so the numbered steps can be matched up;
        // startTime measures only the filter assembly, logged at step 7.
        long startTime = System.currentTimeMillis();
        log.info("{}:1、---->进入到BaseExecutorWrapper拦截器",interceptID);
        // Calls rejected by the session-level hook run unchanged, without any SQL being read or
        // parsed.
        if(!isIntercept()){
            log.info("{}:2、---->BaseExecutorWrapper不拦截",interceptID);
            return invocation.proceed();
        }

        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        String sqlStatement = "";
        Object parameter = null;
        // Index 1 holds the parameter object when present; without it getBoundSql receives null.
        if (invocation.getArgs().length > 1) {
            parameter = invocation.getArgs()[1];
        }
        BoundSql boundSql = mappedStatement.getBoundSql(parameter);
        //获取select语句
        sqlStatement = boundSql.getSql();
        // 六参数的query方法直接携带BoundSql
        if (invocation.getArgs().length == 6) {
            // The six-argument query already carries its BoundSql, which replaces the one built
            // from the mapped statement, so the SQL read below comes from the passed BoundSql.
            boundSql = (BoundSql) invocation.getArgs()[5];
        }
        sqlStatement = boundSql.getSql();

        // Runs of whitespace are collapsed to single spaces for the log only; the SQL itself is
        // not changed.
        log.info("{}:3、---->BaseExecutorWrapper获取SQL:{}",interceptID,sqlStatement.replaceAll("[\\s]+"," "));
        if(!isIntercept(sqlStatement)){
            log.info("{}:4、---->BaseExecutorWrapper不拦截SQL:{}",interceptID,sqlStatement.replaceAll("[\\s]+"," "));
            return invocation.proceed();
        }

        try{
            JSONObject logJson = new JSONObject();
            // Druid parses with the dialect from getDbType, which setProperties fills; text
            // holding several statements yields several list entries.
            List<SQLStatement> statementList = SQLUtils.toStatementList(sqlStatement,DbType.of(this.getDbType()));
            for (SQLStatement stmt : statementList) {
                logJson.put("selectSql", sqlStatement);
                // Only select statements reach onStatement; others, such as those from update
                // calls, are parsed but not passed on.
                if (stmt instanceof SQLSelectStatement) {
                    log.info("{}:5、---->BaseExecutorWrapper开始数据权限过滤处理",interceptID);
                    onStatement(log, sqlStatement, logJson, invocation, mappedStatement, boundSql,  stmt);
                }
            }
        } catch (Exception e) {
            log.info("{}:6、---->BaseExecutorWrapper执行数据权限过滤异常",interceptID);
            invocation.getArgs()[0] = mappedStatement;
            JSONObject errorJson = new JSONObject();
            errorJson.put("unresolved sql", sqlStatement);
            log.error(errorJson.toJSONString());

            e.printStackTrace();
            // A failure while filtering a SELECT is rethrown, so the query never proceeds; for
            // other command types the error is logged and the call goes on.
            if (mappedStatement.getSqlCommandType() == SqlCommandType.SELECT) {
                throw e;
            }
        }

        long endTime = System.currentTimeMillis();
        log.info("{}:7、---->BaseExecutorWrapper组装耗费时间:----{}",interceptID,endTime-startTime);


        // A separate timer covers just the executor call, logged as step 8.
        long start=System.currentTimeMillis();
        Object response = invocation.proceed();
        long end =System.currentTimeMillis();
        long execTime = end-start;
        log.info("{}:8、---->BaseExecutorWrapper拦截器执行耗时:{}",interceptID,execTime);

        return response;
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // A missing or empty dbType property falls back to mysql, so with no property intercept
        // parses with DbType.of("mysql").
        String dbType= properties.getProperty("dbType");
        if(dbType!=null&&!dbType.equals("")){
            this.setDbType(dbType);
        }else {
            this.setDbType("mysql");
        }
    }
}
