/*
 * Handles UPDATE and DELETE through onWhere, which receives the table name, alias, current WHERE
 * and a setter for the parsed statement. When the table is sliced and getWhere returns text, that
 * text is parsed with getWhereInfo and placed ahead of any existing condition. The whole statement
 * is then printed in the dbType dialect. The invocation's mapped statement is replaced with a copy
 * carrying the new SQL, so the intercepted call runs the rewritten statement. Otherwise the
 * statement and invocation stay untouched.
 */
package com.product.storage.slice.filter.standard;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;

import java.util.function.Consumer;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * An UPDATE or DELETE of a sliced table keeps to the slice: the condition of getWhere is added
 * to its WHERE.
 */
public abstract class CollectionUpdateWrapper extends CollectionSelectWrapper {

	protected void onUpdateStatement(Logger logger, JSONObject logJson, Invocation invocation,
			MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt) throws Throwable {
		SQLUpdateStatement updateStmt = (SQLUpdateStatement) stmt;
		// For an UPDATE the alias comes from the table source.
		onWhere(logger, logJson, invocation, mappedStatement, boundSql, stmt, updateStmt.getTableName().getSimpleName(),
				updateStmt.getTableSource().getAlias(), updateStmt.getWhere(), updateStmt::setWhere);
	}

	protected void onDeleteStatement(Logger logger, JSONObject logJson, Invocation invocation,
			MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt) throws Throwable {
		SQLDeleteStatement deleteStmt = (SQLDeleteStatement) stmt;
		// For a DELETE the alias comes from the statement itself.
		onWhere(logger, logJson, invocation, mappedStatement, boundSql, stmt, deleteStmt.getTableName().getSimpleName(),
				deleteStmt.getAlias(), deleteStmt.getWhere(), deleteStmt::setWhere);
	}

	private void onWhere(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement,
			BoundSql boundSql, SQLStatement stmt, String tableName, String alias, SQLExpr where, Consumer<SQLExpr> setWhere)
			throws Throwable {
		// Backticks are removed and the name lower-cased so it matches the slice keys, e.g.
		// `Orders` becomes orders.
		String collectionName = tableName.replace("`", "").toLowerCase();
		// If the table is not sliced, or its slice condition is empty, the method returns before
		// anything is printed or replaced.
		String sliceWhere = isTableWrapper(collectionName) ? getWhere(collectionName, alias) : null;
		if (StringUtils.isEmpty(sliceWhere)) {
			return;
		}
		SQLExpr sliceExpr = getWhereInfo(sliceWhere);
		// The slice condition sits on the left. For example, with existing WHERE status = 1 and
		// slice text dept = 'A01', the result is dept = 'A01' AND status = 1. With no WHERE the
		// slice condition alone becomes the WHERE.
		setWhere.accept(where == null ? sliceExpr : new SQLBinaryOpExpr(sliceExpr, SQLBinaryOperator.BooleanAnd, where));
		StringBuilder newSql = new StringBuilder();
		SQLASTOutputVisitor visitor;
		if (getDbType().equals("mysql")) {
			visitor = new MySqlOutputVisitor(newSql);
		} else if (getDbType().equals("oracle")) {
			visitor = new OracleOutputVisitor(newSql);
		} else {
			throw new Exception("未识别的dbType");
		}
		// The complete modified statement is printed, not just its condition.
		stmt.accept(visitor);
		// Replacing the mapped-statement argument makes the executor run the rewritten SQL once
		// the invocation proceeds.
		invocation.getArgs()[MAPPED_STATEMENT_INDEX] = copyFromMappedStatement(mappedStatement,
				new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql));
		logJson.put("newSql", newSql.toString());
		// Newlines become spaces so the logged SQL fits on one line.
		logger.debug(String.format("newSQL --->%1$s", newSql.toString().replaceAll("[\\n]", " ")));
	}
}
