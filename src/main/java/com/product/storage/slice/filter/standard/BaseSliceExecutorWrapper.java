/*
 * Intercepts MyBatis executor calls, parses the SQL with Druid and passes each parsed select,
 * insert, update or delete to a rewrite handler inherited from the wrapper classes. Each handler
 * swaps a rebuilt MappedStatement into the invocation arguments. The call then proceeds with those
 * arguments, and its run time goes to printSlowLog. Under the local profile, and for SQL that
 * isIntercept rejects, the call proceeds untouched.
 */
package com.product.storage.slice.filter.standard;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;
import com.product.util.SpringContext;
import com.product.util.StatisticUtils;
import com.product.util.UniqueID;

import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSliceExecutorWrapper extends CollectionInsertWrapper
		implements Interceptor {

	private static final Logger log = LoggerFactory
			.getLogger(BaseSliceExecutorWrapper.class);

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		// no slicing in the local profile
		if (SpringContext.getActiveProfile().equals("local"))
			return invocation.proceed();
		long interceptID = UniqueID.getUniqueID();
		long startTime = System.currentTimeMillis();
		long threadId = Thread.currentThread().getId();
		// Argument 0 is always the MappedStatement. The parameter object at index 1 exists only
		// when more than one argument was passed.
		MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[MAPPED_STATEMENT_INDEX];
		String sqlStatement = "";
		Object parameter = null;
		if (invocation.getArgs().length > 1) {
			parameter = invocation.getArgs()[PARAMETER_INDEX];
		}
		BoundSql boundSql = mappedStatement.getBoundSql(parameter);
		String sqlId = mappedStatement.getId();
		Configuration configuration = mappedStatement.getConfiguration();

		// Six arguments is the query overload that carries its own CacheKey and BoundSql. That
		// BoundSql wins over the one just built, so the SQL read here matches what the executor
		// would run.
		if (invocation.getArgs().length == 6) {
			boundSql = (BoundSql) invocation.getArgs()[BOUNDSQL_INDEX];
		}
		sqlStatement = boundSql.getSql();
		log.debug(String.format("intercept(%1$d)--->1--->%2$s--->%3$s", interceptID, "进入分片拦截器", sqlStatement.replaceAll("[\\s]+", " ")));

		// Rejected SQL skips parsing, timing and the slow log.
		if (!isIntercept(sqlStatement)) {
			log.info("ThreadId->{}" + "InterceptID->{}" + ":2、---->ExecutorSliceNewWrapper:{}", threadId, interceptID,
					sqlStatement.replaceAll("[\\s]+", " "));

			return invocation.proceed();
		}
		try {
     		JSONObject logJson = new JSONObject();
		    // getDbType must return a DbType constant name such as mysql or oracle. Any other
		    // string throws here, and the catch below logs and rethrows it.
		    DbType dbType = DbType.valueOf(getDbType());
			List<SQLStatement> statementList = SQLUtils.toStatementList(sqlStatement, dbType);
			// Statements of other kinds pass unchanged. With several statements, each handler may
			// overwrite argument 0 again.
			for (SQLStatement stmt : statementList) {
				logJson.put("selectSql", sqlStatement);
				if (stmt instanceof SQLSelectStatement) {
					log.info("ThreadId->{}" + "InterceptID->{}" + ":3、---->ExecutorSliceNewWrapper开始分片处理", threadId, interceptID);
					onStatement(log, sqlStatement, logJson, invocation, mappedStatement, boundSql, stmt);
				} else if (stmt instanceof SQLInsertStatement) {
					log.debug(
							String.format("intercept(%1$d)--->4--->SqlType--->1--->%2$s", interceptID, "SQLInsertStatement"));
					onInsertStatement(log, logJson, invocation, mappedStatement, boundSql, stmt);
				} else if (stmt instanceof SQLUpdateStatement) {
					log.debug(
							String.format("intercept(%1$d)--->5--->SqlType--->1--->%2$s", interceptID, "SQLUpdateStatement"));
					onUpdateStatement(log, logJson, invocation, mappedStatement, boundSql, stmt);
				} else if (stmt instanceof SQLDeleteStatement) {
					log.debug(
							String.format("intercept(%1$d)--->6--->SqlType--->1--->%2$s", interceptID, "SQLDeleteStatement"));
					onDeleteStatement(log, logJson, invocation, mappedStatement, boundSql, stmt);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.info("ThreadId->{}" + "InterceptID->{}" + ":7、---->ExecutorSliceNewWrapper执行分片处理异常", threadId, interceptID);
			// Argument 0 is set back to the original statement before rethrowing, so a half-done
			// rewrite is not left in the invocation, and the call never proceeds.
			invocation.getArgs()[0] = mappedStatement;
			JSONObject errorJson = new JSONObject();
			errorJson.put("unresolved sql", sqlStatement);
			log.error(errorJson.toJSONString());
			throw e;
		}
		// This span covers only parsing and rewriting, not the database call.
		long endTime=System.currentTimeMillis();
		log.info("mybatis分片组装耗费时间:----{} --->{}", endTime-startTime,StatisticUtils.onDescibeMethod());
		long start = System.currentTimeMillis(); // 记录开始时间戳
		Object response = invocation.proceed(); // 执行原方法
		long end = System.currentTimeMillis(); // 记录结束时间戳
		long execTime = end - start; // 计算方法执行时间
		// The slow log gets the BoundSql and id taken before rewriting, so it shows the SQL as the
		// mapper wrote it.
		printSlowLog(configuration, boundSql, sqlId, execTime); // 记录慢SQL日志

		return response;
	}
}
