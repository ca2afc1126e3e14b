/*
 * Supplies the parsed-SQL groundwork for the slice filters. The dialect name in dbType is shared:
 * getWhereInfo parses condition text in that dialect, and subclasses use the same value to choose
 * how a rewritten statement is printed. getSqlInfo and getUnionSqlInfo both reach tables through
 * the private onTableSource and onQuery, which recurse into one another. Every table found is
 * reported to the caller's callback together with the query block that holds it.
 */
package com.product.storage.slice.filter.standard;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUnionQueryTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.DataRangeExecutorWrapper;
import com.product.storage.slice.filter.ExecutorCallback;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;

/**
 * Walks a parsed query: each table of each query block, through joins, sub-queries in FROM and
 * WHERE and unions, goes to the callback with its block and alias.
 */
public abstract class CollectionSQLWrapper extends SliceBaseNew {
	/**
	 * Defaults to "mysql". DbType.of resolves it for parsing, and subclasses compare it with
	 * "mysql" and "oracle" when printing.
	 */
	private String dbType = "mysql";

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * The callback runs for each table of the block; the answer lists the tables, as "table alias".
	 */
	public JSONArray getSqlInfo(SQLSelectQueryBlock query, ExecutorCallback callback) {
		// One list collects everything from this block and from every block nested in it: FROM
		// tables first, then the tables of WHERE sub-queries in the order they are visited.
		JSONArray tables = new JSONArray();
		onTableSource(query, query.getFrom(), callback, tables);
		if (query.getWhere() != null) {
			// Returning false stops the adapter from descending into the sub-query itself. The
			// recursive getSqlInfo walks it instead, so each nested table is reported once, with
			// its own block.
			query.getWhere().accept(new SQLASTVisitorAdapter() {
				@Override
				public boolean visit(SQLSelectQueryBlock subquery) {
					tables.addAll(getSqlInfo(subquery, callback));
					return false;
				}
			});
		}
		return tables;
	}

	private void onTableSource(SQLSelectQueryBlock query, SQLTableSource source, ExecutorCallback callback, JSONArray tables) {
		if (source instanceof SQLExprTableSource) {
			String tableName = ((SQLExprTableSource) source).getTableName();
			if (tableName != null) {
				// Backticks are removed and the name lower-cased, so `Orders` becomes orders,
				// matching the lower-case slice keys. With no alias the entry reads "orders null".
				tableName = tableName.replace("`", "").toLowerCase();
				tables.add(tableName + " " + source.getAlias());
				callback.onAction(query, tableName, source.getAlias());
			}
		} else if (source instanceof SQLJoinTableSource) {
			// The left side goes before the right, so tables are reported in join order.
			onTableSource(query, ((SQLJoinTableSource) source).getLeft(), callback, tables);
			onTableSource(query, ((SQLJoinTableSource) source).getRight(), callback, tables);
		} else if (source instanceof SQLSubqueryTableSource) {
			onQuery(((SQLSubqueryTableSource) source).getSelect().getQuery(), callback, tables);
		} else if (source instanceof SQLUnionQueryTableSource) {
			onQuery(((SQLUnionQueryTableSource) source).getUnion(), callback, tables);
		}
	}

	private void onQuery(SQLSelectQuery query, ExecutorCallback callback, JSONArray tables) {
		if (query instanceof SQLSelectQueryBlock) {
			tables.addAll(getSqlInfo((SQLSelectQueryBlock) query, callback));
		} else if (query instanceof SQLUnionQuery) {
			// Each branch of a union is flattened in order. Query types that are neither a block
			// nor a union add nothing.
			for (SQLSelectQuery relation : ((SQLUnionQuery) query).getRelations()) {
				onQuery(relation, callback, tables);
			}
		}
	}

	/**
	 * Each branch of the union, numbered by "sqlseq" in info, goes through getSqlInfo.
	 */
	public JSONObject getUnionSqlInfo(SQLUnionQuery union, JSONObject info, ExecutorCallback callback) {
		for (SQLSelectQuery relation : union.getRelations()) {
			if (relation instanceof SQLUnionQuery) {
				getUnionSqlInfo((SQLUnionQuery) relation, info, callback);
			} else {
				// getIntValue gives 0 for a missing key, so the first branch becomes sql1. Nested
				// unions share info, so (A UNION B) UNION C numbers A, B and C as sql1, sql2 and
				// sql3.
				int seq = info.getIntValue("sqlseq") + 1;
				info.put("sqlseq", seq);
				JSONArray tables = new JSONArray();
				onQuery(relation, callback, tables);
				info.put("sql" + seq, tables);
			}
		}
		return info;
	}

	public SQLExpr getWhereInfo(String whereSql) {
		// Turns condition text such as "t.dept = 'A01'" into an expression tree that can be
		// attached to a statement.
		return SQLUtils.toSQLExpr(whereSql, DbType.of(getDbType()));
	}

	public MappedStatement copyFromMappedStatement(MappedStatement ms, SqlSource newSqlSource) {
		return DataRangeExecutorWrapper.copyFromMappedStatement(ms, newSqlSource);
	}
}
