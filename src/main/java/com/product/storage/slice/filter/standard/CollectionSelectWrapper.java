/*
 * Rewrites an intercepted select by adding the slice condition to each collection that the
 * inherited query-walking helpers report through the shared callback. It then reprints the
 * statement in the configured dialect and swaps the rebuilt MappedStatement into the invocation,
 * and for the six-argument query call its BoundSql as well. Subclasses supply the slice condition,
 * the intercept test, the slice code and slow-SQL logging.
 */
package com.product.storage.slice.filter.standard;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;
import com.product.storage.slice.filter.ExecutorCallback;
import com.product.util.StaticVariable;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CollectionSelectWrapper extends CollectionSQLWrapper {
	private static final Logger log = LoggerFactory.getLogger(CollectionSelectWrapper.class);
	/**
	 * These are the argument positions of the six-argument Executor query call: statement,
	 * parameter, RowBounds, ResultHandler, CacheKey and BoundSql. Shorter calls share the first
	 * two positions.
	 */
	public static int MAPPED_STATEMENT_INDEX = 0;
	public static int PARAMETER_INDEX = 1;
	public static int ROWBOUNDS_INDEX = 2;
	public static int RESULT_HANDLER_INDEX = 3;
	public static int CACHEKEY_INDEX = 4;
	public static int BOUNDSQL_INDEX = 5;

	public abstract String getWhere(String collectionName, String collectionAlias);

	public abstract boolean isIntercept(String statement);

	public abstract String getSliceCode(String collectionName);
	
	public abstract void printSlowLog(Configuration configuration,
			BoundSql boundSql, String sqlId, long execTime);

	// ANDs the slice condition for the collection into the query's where clause
	ExecutorCallback callback = new ExecutorCallback() {
		// The slice condition becomes the left operand. With where status = 1 and a slice
		// condition t.slice = 'A', the block ends with t.slice = 'A' AND status = 1. An empty
		// condition leaves the block as it was.
		public void onAction(SQLSelectQueryBlock query, String collectionName, String collectionAlias) {
			SQLExpr newWhereExpr = new SQLBinaryOpExpr();
			String authWhereSql = getWhere(collectionName, collectionAlias);
			if (!StringUtils.isEmpty(authWhereSql)) {
				log.debug(String.format("6--->add WhereSql--->%1$s", authWhereSql));
				SQLExpr authWhereExpr = getWhereInfo(authWhereSql);
				if (query.getWhere() != null) {
					SQLExpr whereExpr = query.getWhere();
					if (whereExpr != null) {
						((SQLBinaryOpExpr) newWhereExpr).setOperator(SQLBinaryOperator.BooleanAnd);
						((SQLBinaryOpExpr) newWhereExpr).setLeft(authWhereExpr);
						((SQLBinaryOpExpr) newWhereExpr).setRight(whereExpr);
					}
				} else {
					newWhereExpr = authWhereExpr;
				}
				query.setWhere(newWhereExpr);
			}
		}

	};

	public void onStatement(Logger logger, String statement, JSONObject logJson, Invocation invocation,
			MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt) throws Throwable {
		final SQLSelectStatement selectStmt = (SQLSelectStatement) stmt;
		logJson.put("selectSql", statement);
		// Unions go to a helper that tracks a running sqlseq in the result object, which is
		// removed once done. Any other query is treated as a single block, so another query type
		// would fail the cast.
		if (selectStmt.getSelect().getQuery() instanceof SQLUnionQuery) {
			JSONObject unionSqlInfo = new JSONObject();
			unionSqlInfo.put("sqlseq", 0);
			getUnionSqlInfo((SQLUnionQuery) selectStmt.getSelect().getQuery(), unionSqlInfo, callback);
			unionSqlInfo.remove("sqlseq");
			logJson.put("result", unionSqlInfo);
		} else {
			logJson.put("result", getSqlInfo((SQLSelectQueryBlock) selectStmt.getSelect().getQuery(), callback));
		}
		// Only mysql and oracle have a printer. Any other dbType throws before the invocation is
		// changed.
		StringBuffer newSql = new StringBuffer();
		SQLASTOutputVisitor visitor = null;
		if (getDbType().equals("mysql")) {
			visitor = new MySqlOutputVisitor(newSql);
		}
		else if (getDbType().equals("oracle")) {
			visitor = new OracleOutputVisitor(newSql);
		}else {
			throw new Exception("未识别的dbType");
		}
		visitor.visit(selectStmt);
		visitor.println();
		visitor.endVisit(selectStmt);

		SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(),
				newSql.toString(), boundSql);
		MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
		invocation.getArgs()[MAPPED_STATEMENT_INDEX] = newMs;
		logJson.put("newSql", newSql.toString());
		Object parameter = null;
		if (invocation.getArgs().length > 1) {
			parameter = invocation.getArgs()[PARAMETER_INDEX];
		}
		// This is rebuilt from the new statement with the same parameter, so the logged SQL and
		// the replacement BoundSql both carry the slice condition.
		BoundSql newBoundSql = newMs.getBoundSql(parameter);

		// In the six-argument call the executor runs the BoundSql at index 5, so it must be
		// replaced as well or the old SQL would still run.
		if (invocation.getArgs().length == 6) {
			invocation.getArgs()[MAPPED_STATEMENT_INDEX] = newMs;
			invocation.getArgs()[BOUNDSQL_INDEX] = newBoundSql;
		}
		logJson.put("newSql", newSql.toString());

		String newStatement = newBoundSql.getSql();
		String trace = StaticVariable.get();
		String message = String.format("nowSQL --->%1$s--->Params:%2$s--->Thread:%3$s",
				newStatement.replaceAll("[\\s]+", " "), parameter == null ? "<none>" : JSON.toJSONString(parameter),
				StringUtils.isEmpty(trace) ? "<none>" : trace);
		logger.debug(message);

	}

	/**
	 * Returns true only for exactly "select". Null and any other casing give false.
	 */
	public boolean support(String typeCode) {
		return "select".equals(typeCode);
	}
}
