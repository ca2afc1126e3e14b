/*
 * Handles an intercepted select. It logs the original text, then passes the query to getSqlInfo
 * with the callback, or to getUnionSqlInfo for a union, storing the outcome under "result". It
 * then reprints the statement as it stands after that call in the configured dialect and builds a
 * new MappedStatement around the text. That statement replaces the invocation's arguments, and a
 * fresh BoundSql is made for the six-argument query form. Finally the new SQL, parameters and
 * thread trace are logged.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.SQLStatement;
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
import com.product.util.StaticVariable;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;

public class CollectionSelectWrapper extends CollectionSliceWrapper{
	protected void onSelectStatement(
			Logger logger,
			String sqlStatement,
			JSONObject logJson,
			Invocation invocation,
			MappedStatement mappedStatement,
			BoundSql boundSql,
			SQLStatement stmt,
			ExecutorCallback callback
		) throws Throwable {
    	SQLSelectStatement selectStmt=(SQLSelectStatement)stmt;
    	logJson.put("selectSql", sqlStatement);
      
    	// Any query that is not a union is cast to a single query block, so other query shapes
    	// fail with a ClassCastException.
    	if(selectStmt
    			.getSelect()
    			.getQuery()
    			instanceof SQLUnionQuery){
    		SQLUnionQuery unionQuery=(SQLUnionQuery)selectStmt
    				.getSelect()
    				.getQuery();
    		logJson.put(
    			"result", 
    			this.getUnionSqlInfo(unionQuery,1,callback)
    		);    		
		}else{
			SQLSelectQueryBlock 
				sqlSelectQueryBlock=(SQLSelectQueryBlock)selectStmt
				.getSelect()
				.getQuery();
			
	    	logJson.put(
	    			"result", 
	    			this.getSqlInfo(sqlSelectQueryBlock,callback)
	    		);
		}
		
		// Only mysql and oracle are handled; any other dbType throws before the invocation is
		// changed.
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
		visitor.visit(selectStmt);
		visitor.println();
		visitor.endVisit(selectStmt);
		SqlSource sqlSource=new FtSqlSource(mappedStatement.getConfiguration(),newSql.toString(),boundSql);
		MappedStatement newMs=copyFromMappedStatement(mappedStatement,sqlSource);
		invocation.getArgs()[0]=newMs;
		logJson.put("newSql", newSql.toString());
    	
		// The parameter object is the second argument when present; with none, the BoundSql is
		// built from null.
		Object parameter = null;
        if (invocation.getArgs().length > 1) {
            parameter = invocation.getArgs()[1];
        }
        BoundSql newBoundSql=newMs.getBoundSql(parameter);
        // MyBatis's six-argument Executor.query also carries a precomputed BoundSql, which would
        // still hold the old SQL. It is therefore replaced along with the mapped statement.
        if (invocation.getArgs().length == 6) {
    		invocation.getArgs()[ExecutorSliceWrapper.MAPPED_STATEMENT_INDEX]=newMs;
	        invocation.getArgs()[ExecutorSliceWrapper.BOUNDSQL_INDEX]=newBoundSql;
        }
        logJson.put("newSql", newSql.toString());
        String newStatement=newBoundSql.getSql();
        String trace=StaticVariable.get();
        String message=String.format(
	        		"nowSQL --->%1$s--->Params:%2$s--->Thread:%3$s",
	        		newStatement.replaceAll("[\\s]+", " "),
	        		(parameter==null?"<none>":JSON.toJSONString(parameter)),
	        		(StringUtils.isEmpty(trace)?"<none>":trace)
        		);
		logger.debug(message);       
	}
}
