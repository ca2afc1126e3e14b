/*
 * Rewrites an intercepted insert so each row carries the current slice code in the table's slice
 * column, either by overwriting an existing value or by appending the column. It then reprints the
 * statement in the configured dialect and swaps a rebuilt MappedStatement into the invocation. The
 * slice code, the column name and whether a table is sliced at all come from members inherited up
 * the wrapper chain.
 */
package com.product.storage.slice.filter.standard;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement.ValuesClause;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

public abstract class CollectionInsertWrapper extends CollectionUpdateWrapper {
	/**
	 * Tables that isTableWrapper rejects leave the invocation untouched. For a sliced table with
	 * an empty slice code, the statement is still reprinted and swapped in, only unchanged.
	 */
	protected void onInsertStatement(Logger logger, JSONObject logJson, Invocation invocation,
			MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt) throws Throwable {
		SQLInsertStatement insertStmt = (SQLInsertStatement) stmt;
		String collectionName = insertStmt.getTableName().getSimpleName().toLowerCase();
		if (isTableWrapper(collectionName)) {
			// This is a copy, so dropping mappings leaves the BoundSql's own list intact. The
			// original list is still needed below to look up mappings by placeholder position.
			List<ParameterMapping> parameterMappings = new ArrayList<>(boundSql.getParameterMappings());
			String sliceCode = getSliceCode(collectionName);
			if (!StringUtils.isEmpty(sliceCode)) {
				String fieldName = COLLECTION_MAP.get(collectionName);
				// The code is quoted and wrapped as an identifier so the printer emits it verbatim
				// as a string literal: slice code A01 prints as 'A01'.
				String partitionCode = String.format("'%1$s'", sliceCode);
				List<SQLExpr> fields = insertStmt.getColumns();
				List<ValuesClause> valueList=insertStmt.getValuesList();
				boolean found =false;
				int foundIndex =0;
				// There is no break, so if the column is listed twice the last match is used.
				for(int i=0;i<fields.size();i++) {
					SQLExpr field=fields.get(i);
					if(fieldName.equalsIgnoreCase(field.toString())) {
						found= true;
						foundIndex=i;
					}
				}
				// An existing slice column always has its value overwritten, so every row gets the
				// current slice code; a "?" so overwritten loses its parameter.
				if(found) {
					for(int i=0;i<valueList.size();i++) {
						ValuesClause dataRow=valueList.get(i);
						SQLExpr replaced = dataRow.getValues().set(foundIndex,new SQLIdentifierExpr(partitionCode));
						if (replaced instanceof SQLVariantRefExpr) {
							// The placeholder's index picks its mapping in the original list. For
							// columns (id, slice_col, name) with values (?, ?, ?), the middle ?
							// has index 1, so that mapping is removed and the two left match id
							// and name.
							parameterMappings.remove(boundSql.getParameterMappings().get(((SQLVariantRefExpr) replaced).getIndex()));
						}
					}
				}else if (!fields.isEmpty() && insertStmt.getQuery() == null) {
					// The column and each row's value are appended at the end, keeping column and
					// value positions aligned. An insert without a column list, or from a select,
					// has no such positions and is left as written.
					fields.add(new SQLIdentifierExpr(fieldName));
					for(int i=0;i<valueList.size();i++) {
						ValuesClause dataRow=valueList.get(i);
						dataRow.getValues().add(new SQLIdentifierExpr(partitionCode));
					}
				}
			}

			// Only mysql and oracle have a printer. Any other dbType throws before the invocation
			// is changed.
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
			visitor.visit(insertStmt);
			visitor.println();
			visitor.endVisit(insertStmt);

			// The trimmed mapping list goes with the new SQL so the parameters match the remaining
			// placeholders.
			SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(),
					newSql.toString(), boundSql, parameterMappings);
			MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
			invocation.getArgs()[0] = newMs;
			logJson.put("newSql", newSql.toString());

			logger.debug(String.format("newSQL --->%1$s", newSql.toString().replaceAll("[\\n]", "")));
		}
	}
}
