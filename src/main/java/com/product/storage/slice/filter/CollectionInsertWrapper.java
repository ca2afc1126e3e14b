/*
 * Rewrites an intercepted insert for the configured collection tables. For such a table, the
 * partition column's value is set from the organization map, keyed by partionKey. If the insert
 * already lists that column, each row's value is replaced; otherwise the column and a value are
 * appended. The statement is always reprinted in the configured dialect and wrapped in an
 * FtSqlSource. The invocation's first argument then gets a MappedStatement built from it. Unknown
 * tables or organization codes still go through the reprint and swap, unchanged.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;

import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;

public class CollectionInsertWrapper extends CollectionUpdateWrapper{

	protected void onInsertStatement(
			Logger logger, 
			JSONObject logJson,
			Invocation invocation,
			MappedStatement mappedStatement,
			BoundSql boundSql,
			SQLStatement stmt,
			String partionKey
		) throws Throwable {
		SQLInsertStatement insertStmt=(SQLInsertStatement)stmt;
		// Collection map keys are compared with the lowercased table name, so they must be stored
		// lowercase to match.
		String collectionName=insertStmt.getTableName().getSimpleName();
		String organizationCode=partionKey;

		if(
				!this
					.getCollectionMap()
					.keySet()
					.contains(collectionName.toLowerCase())
		) {//非归集表
			
		}
		else {//归集表,党insert语句附加上站点后缀
			String fieldName
				=this
					.getCollectionMap()
					.get(collectionName.toLowerCase());
			
			if(!this
				 .getOrganizationMap()
				 .containsKey(organizationCode)) {
			}
			else {
				// The quotes make this identifier print as a string literal; a mapped value abc is
				// written into the SQL as 'abc'.
				String partitionCode=String.format("'%1$s'", this.getOrganizationMap().get(organizationCode));
				List<SQLExpr> fields=insertStmt.getColumns();
				List<SQLInsertStatement.ValuesClause> valueList=insertStmt.getValuesList();
				boolean found=false;
				int foundIndex=0;
				// Column names are compared by their printed text, ignoring case; if the column
				// appears twice, the last match wins.
				for(int i=0;i<fields.size();i++) {
					SQLExpr field=fields.get(i);
					if(fieldName.equalsIgnoreCase(field.toString())) {
						found=true;
						foundIndex=i;
					}
				}
				if(found) {
					// Each row's existing value at the column's index is replaced, so every row
					// must have at least foundIndex + 1 values.
					for(int i=0;i<valueList.size();i++) {
						SQLInsertStatement.ValuesClause dataRow=valueList.get(i);
						dataRow.getValues().set(
								foundIndex, 
								new SQLIdentifierExpr(partitionCode)
							);
					}
				}
				else if(!fields.isEmpty() && insertStmt.getQuery()==null) {
					// The column and each row's value are appended at the same position, so every
					// row stays aligned with the column list. An insert without a column list, or
					// from a select, has no such positions and is left as written.
					fields.add(
							new SQLIdentifierExpr(
									fieldName
								)
					);
					for(int i=0;i<valueList.size();i++) {
						SQLInsertStatement.ValuesClause dataRow=valueList.get(i);
						dataRow.getValues().add(
								new SQLIdentifierExpr(
										partitionCode
									)
						);
					}
				}
			}
		}
		// Only mysql and oracle are handled; any other dbType throws here, before the invocation's
		// arguments are touched.
		StringBuffer newSql=new StringBuffer();
		SQLASTOutputVisitor visitor = null; 			  
		if(this.getDbType().equals("mysql")){
			visitor  = new MySqlOutputVisitor(newSql); 
		} 		  
		else if(this.getDbType().equals("oracle")){
			visitor  = new OracleOutputVisitor(newSql); 
		} 
		else{
			throw new Exception("未识别的dbType");
		}
		// visit, println and endVisit write the statement followed by a line break into newSql.
		visitor.visit(insertStmt);
		visitor.println();
		visitor.endVisit(insertStmt);
		// The new source is built from the rewritten text plus the original BoundSql and stands in
		// for the mapped statement's own source.
		SqlSource sqlSource=new FtSqlSource(mappedStatement.getConfiguration(),newSql.toString(),boundSql);
		MappedStatement newMs=copyFromMappedStatement(mappedStatement,sqlSource);
		// The executor runs whatever sits in the first argument, so this swap makes the rewritten
		// insert take effect.
		invocation.getArgs()[0]=newMs;
		
		logJson.put("newSql", newSql.toString());
		// Newlines are stripped so the logged SQL fits on one line.
		logger.debug(String.format("newSQL --->%1$s",newSql.toString().replaceAll("[\\n]", "")));
	}

}
