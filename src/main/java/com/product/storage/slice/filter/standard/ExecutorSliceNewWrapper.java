package com.product.storage.slice.filter.standard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.util.SpringContext;

import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * The rule-based slicing, declared in mybatis-config.xml: for a table of the rules
 * (dbslice:tableconfig:{table}, fields collection, fieldname, rule), the session's value of the
 * rule's field picks the split code (dbslice:splitcodeconfig:{field}:{value}); queries, updates
 * and deletes keep to it and inserts carry it in the table's slice column. A statement that runs
 * longer than slowSqlMillis (plugin property, 1000 by default) is logged.
 */
@Intercepts({
		@Signature(type = Executor.class, method = "query",
				args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class}),
		@Signature(type = Executor.class, method = "query",
				args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
		@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})
})
public class ExecutorSliceNewWrapper extends BaseSliceExecutorWrapper {
	private static final Logger log = LoggerFactory.getLogger(ExecutorSliceNewWrapper.class);

	private long slowSqlMillis = 1000;

	@Override
	public String getWhere(String collectionName, String collectionAlias) {
		String sliceCode = getSliceCode(collectionName);
		if (StringUtils.isEmpty(sliceCode)) {
			return "";
		}
		String column = StringUtils.isEmpty(collectionAlias) ? COLLECTION_MAP.get(collectionName)
				: collectionAlias + "." + COLLECTION_MAP.get(collectionName);
		return String.format("%1$s = '%2$s'", column, sliceCode);
	}

	/**
	 * True when the statement names a table of the rules.
	 */
	@Override
	public boolean isIntercept(String statement) {
		String sql = statement.toLowerCase();
		return RULE_MAP.keySet().stream().anyMatch(table -> sql.contains(table.toLowerCase()));
	}

	/**
	 * The split code of the session's value of the table's rule field, or null.
	 */
	@Override
	public String getSliceCode(String collectionName) {
		String rule = RULE_MAP.get(collectionName);
		ServiceSession session = SpringContext.getSession();
		if (rule == null || session == null) {
			return null;
		}
		Object value = ((JSONObject) JSON.toJSON(session)).get(rule);
		return value == null ? null : ORGANIZATION_MAP.get(rule + ":" + value);
	}

	@Override
	public void printSlowLog(Configuration configuration, BoundSql boundSql, String sqlId, long execTime) {
		if (execTime >= slowSqlMillis) {
			log.warn("slow sql {} ms {} --->{}", execTime, sqlId, boundSql.getSql().replaceAll("[\\s]+", " "));
		}
	}

	@Override
	public void setProperties(Properties properties) {
		setDbType(properties.getProperty("dbType", "mysql"));
		slowSqlMillis = Long.parseLong(properties.getProperty("slowSqlMillis", "1000"));
	}
}
