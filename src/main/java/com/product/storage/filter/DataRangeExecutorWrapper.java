/*
 * MyBatis plugin on Executor.query that narrows each query to the caller's data range outside the
 * local and test profiles. When the parameter map carries a ServiceSession under "servicesession",
 * the SQL is parsed with Druid's MySQL parser; for every table reference the rules are read from
 * Redis (sorted set datarangetableref, hashes datarangetableref:<id>), AuthorityBaseServiceImpl
 * supplies the allowed values, and an IN condition or raw "@" condition is ANDed into the
 * enclosing WHERE or join ON. A copied MappedStatement carries the new SQL; a failure is rethrown
 * instead of running the original.
 */
package com.product.storage.filter;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.model.ServiceSession;
import com.product.util.SpringBeanFactory;
import com.product.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.util.StringUtils;

/**
 * 查询拦截器:按会话的数据范围(从redis读取表与字段的对应关系)改写查询SQL的条件
 */
@Intercepts({ @Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,
		RowBounds.class, ResultHandler.class }) })
public class DataRangeExecutorWrapper implements Interceptor {
	private static Logger sqlLog = LoggerFactory.getLogger(DataRangeExecutorWrapper.class);

	private String dbType;

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		//本地环境和测试环境跳过
		if(SpringContext.getActiveProfile().equals("local")  || SpringContext.getActiveProfile().equals("test") ) {
			return invocation.proceed();			
		}else {
			MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
			// Only a Map parameter holding a ServiceSession under "servicesession" is rewritten;
			// any other parameter, or a map without that key, is logged and the statement runs as
			// it was.
			if (invocation.getArgs()[1] instanceof Map) {
				Map parameter = (Map) invocation.getArgs()[1];
				if (parameter.get("servicesession") != null) {
					ServiceSession serviceSession = (ServiceSession) parameter.get("servicesession");
					// getBoundSql with this parameter gives the SQL with dynamic elements resolved
					// and its ? placeholders intact; the added conditions are literals, so the
					// placeholders and their order do not change.
					BoundSql boundSql = mappedStatement.getBoundSql(parameter);// 原始Sql语句
					String sql = boundSql.getSql();
					try {
						sqlLog.info("parse start ==>"+ System.currentTimeMillis());
						String newSql = onMySQLAnalyzeRequest(sql, serviceSession);
						sqlLog.info("parse end ==>"+ System.currentTimeMillis());
						SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(),
								boundSql);
						// The statement in the configuration is shared by every call, so a copy
						// carries the new SQL; putting it into args[0] is what makes proceed run
						// the rewritten text.
						MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
						invocation.getArgs()[0] = newMs;

					} catch (Exception e) {
						invocation.getArgs()[0] = mappedStatement;
						sqlLog.error("unresovled sql:" + sql);
						sqlLog.error(e.getMessage(), e.getCause());
						// The query is refused: run unfiltered, it would read rows outside the range.
						throw e;
					}
				} else
					sqlLog.error("not standard sql" + mappedStatement.getBoundSql(invocation.getArgs()[1]));

			} else
				sqlLog.error("not standard sql" + mappedStatement.getBoundSql(invocation.getArgs()[1]));

			return invocation.proceed();
		}

	}

	@Override
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	@Override
	public void setProperties(Properties properties) {
		dbType = properties.getProperty("dbType");
		if (dbType == null || dbType.equals(""))
			dbType = "mysql";
	}

	// Collects the column rules of one table: each id in the sorted set names a hash whose
	// tableName, type and columnName are read; where tableName matches, type 1 to 5 picks
	// getDataRangeShop, getDataRangeOrg, getDataRangeCategory, getDataRangeBusiCompany or
	// getDataRangeShopcode and the result is stored under columnName. It runs once per table
	// reference, so a query naming three tables reads Redis three times.
	private Map<String, List<String>> getDataRangeTable(ServiceSession serviceSession, String tableName) {
		sqlLog.info("datarange start ==>"+ System.currentTimeMillis());
		Map<String, List<String>> columnMap = new HashMap<String, List<String>>();
        // The connection is closed in the finally block even when a Redis read throws.
        RedisConnection connection = SpringContext.getBean("lettuceConnectionFactory", LettuceConnectionFactory.class).getConnection();
		try {
		// Range 0 to -1 returns the whole sorted set.
		Set<byte[]> tidSets = connection.zRange("datarangetableref".getBytes(), 0, -1);
		 if (tidSets != null && tidSets.size() > 0) {
	            List<List<byte[]>> list = new ArrayList<>();
	            for (byte[] brid : tidSets) {
	                String rid = new String(brid);
	                List<byte[]> tableRef = connection.hashCommands().hMGet(("datarangetableref:"+rid).getBytes(),
	                        "tableName".getBytes(), "type".getBytes(), "columnName".getBytes());
	                list.add(tableRef);
	            }
	            for (List<byte[]> resp : list) {
	            	// hMGet gives the values in the order asked, so index 0 is tableName, 1 type
	            	// and 2 columnName; each hash needs all three, as every value is turned into a
	            	// String.
	            	List<String> tableList = resp.stream().collect(ArrayList::new, (values, item) -> values.add(new String(item)), ArrayList::addAll);
	            	{
						// Both names are lowercased and backquotes are dropped from the parsed
						// one, so `T_SALE` matches a rule for t_sale.
						if (tableList.get(0).toLowerCase().equals(tableName.toLowerCase().replaceAll("`", ""))) {
							List<String> valList = new ArrayList<String>();
							String type = tableList.get(1);
							if (type.equals("1")) {
								valList = getDataRangeShop(serviceSession);
							} else if (type.equals("2")) {
								valList = getDataRangeOrg(serviceSession);
							} else if (type.equals("3")) {
								valList = getDataRangeCategory(serviceSession);
							} else if (type.equals("4")) {
								valList = getDataRangeBusiCompany(serviceSession);
							} else if (type.equals("5")) {
								valList = getDataRangeShopcode(serviceSession);
							}
							// A type outside 1 to 5, or a lookup with no values, adds no entry, so
							// that column stays unrestricted rather than matching nothing; two
							// rules for the same column leave the later one.
							if (valList.size() > 0) {
								columnMap.put(tableList.get(2), valList);
							}
						}
					}
				}
			}
		} finally {
			connection.close();
		}
	
		 sqlLog.info("datarange end ==>"+ System.currentTimeMillis());
		return columnMap;
	}

	// Each lookup fetches the authorityBaseServiceImpl bean by name on every call and returns the
	// values allowed for the session.
	private List<String> getDataRangeCategory(ServiceSession serviceSession) {
		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeCategory(serviceSession);
	}

	private List<String> getDataRangeShop(ServiceSession serviceSession) {
		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeShop(serviceSession);
	}

	private List<String> getDataRangeShopcode(ServiceSession serviceSession) {
		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeShopCode(serviceSession);
	}

	private List<String> getDataRangeOrg(ServiceSession serviceSession) {
		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeOrg(serviceSession);
	}

	private List<String> getDataRangeBusiCompany(ServiceSession serviceSession) {
		AuthorityBaseServiceImpl authorityBaseServiceImpl = (AuthorityBaseServiceImpl) SpringBeanFactory
				.getBean("authorityBaseServiceImpl");
		return authorityBaseServiceImpl.getDataRangeBusiCompany(serviceSession);
	}

	// Rewrites while printing: MySqlOutputVisitor writes table sources before the WHERE and ON
	// that follow them, so conditions added when a table is visited still reach the output. The
	// printed text is returned even when no rule applies, and any failure becomes an
	// IllegalStateException.
	public String onMySQLAnalyzeRequest(String statementSQL, ServiceSession serviceSession) {
		sqlLog.info("解析开始:sql="+statementSQL);
		try {
			SQLStatementParser parser = new MySqlStatementParser(statementSQL);
			SQLStatement statement = parser.parseStatement();// 得到sql的樹結構
			StringBuffer buffer = new StringBuffer();
			statement.accept(new MySqlOutputVisitor(buffer) {
				@Override
				public boolean visit(SQLExprTableSource x) {
					// The name as written in the SQL, which may hold backquotes or a schema
					// prefix.
					String s_table_name = x.getExpr().toString();
					sqlLog.info("解析出表:table="+s_table_name);
					if (!StringUtils.isEmpty(s_table_name)) {
						Map<String, List<String>> tableRowPolicy = getDataRangeTable(serviceSession, s_table_name);

						SQLObject parentobj = x.getParent();
						if (parentobj instanceof MySqlSelectQueryBlock) {
							onQueryBlockPolicy((MySqlSelectQueryBlock) parentobj, s_table_name, x.getAlias(),
									tableRowPolicy);

						} else if (parentobj instanceof SQLJoinTableSource)
							onMySQLJoinTablePolicy((SQLJoinTableSource) parentobj, s_table_name, x.getAlias(),
									tableRowPolicy);

					}
					return super.visit(x);
				}

				// Setting the parent of the FROM source lets visit(SQLExprTableSource) reach this
				// block through getParent and put its conditions into this WHERE.
				@Override
				public boolean visit(MySqlSelectQueryBlock x) {
					// A block without FROM (e.g. one that selects a sub-query) has no table of its own.
					if (x.getFrom() != null)
						x.getFrom().setParent(x);
					return super.visit(x);
				}

				public void endVisit(MySqlSelectQueryBlock x) {
					sqlLog.info("===>解析完成");
				}

			});
			sqlLog.info("解析完成 newsql="+buffer);
			return buffer.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
			sqlLog.error(String.format("解析异常:%1$s\r\n", "" + ex.getMessage()));
			throw new IllegalStateException("unresolved sql: " + statementSQL, ex);
		}
	}

	// Same rewrite with the rules passed in: dataPolicy maps a lowercased table name to its column
	// rules, and a table without an entry is printed unchanged. The trace in buflogger goes to
	// standard output in the finally block, on success and on failure.
	public String onMySQLAnalyzeRequest(String statementSQL, final Map<String, Map<String, List<String>>> dataPolicy) {
		StringBuffer buflogger = new StringBuffer();
		buflogger.append(String.format("解析SQL:%1$s\r\n", statementSQL));
		try {
			SQLStatementParser parser = new MySqlStatementParser(statementSQL);
			SQLStatement statement = parser.parseStatement();// 得到sql的樹結構
			StringBuffer buffer = new StringBuffer();
			statement.accept(new MySqlOutputVisitor(buffer) {
				@Override
				public boolean visit(SQLExprTableSource x) {
					String s_table_name = x.getExpr().toString();
					buflogger.append(String.format("解析出表:%1$s\r\n", s_table_name));
					// Only lowercasing is applied here, so backquotes and a schema prefix must
					// appear in the dataPolicy key as in the SQL.
					if (!StringUtils.isEmpty(s_table_name) && dataPolicy.containsKey(s_table_name.toLowerCase())) {
						Map<String, List<String>> tableRowPolicy = dataPolicy.get(s_table_name.toLowerCase());

						SQLObject parentobj = x.getParent();
						if (parentobj instanceof MySqlSelectQueryBlock) {
							onQueryBlockPolicy((MySqlSelectQueryBlock) parentobj, s_table_name, x.getAlias(),
									tableRowPolicy);

						} else if (parentobj instanceof SQLJoinTableSource)
							onMySQLJoinTablePolicy((SQLJoinTableSource) parentobj, s_table_name, x.getAlias(),
									tableRowPolicy);

					}
					return super.visit(x);
				}

				@Override
				public boolean visit(MySqlSelectQueryBlock x) {
					// A block without FROM (e.g. one that selects a sub-query) has no table of its own.
					if (x.getFrom() != null)
						x.getFrom().setParent(x);
					return super.visit(x);
				}

				public void endVisit(MySqlSelectQueryBlock x) {
					sqlLog.info("===>解析完成");
				}

			});
			return buffer.toString();

		} catch (Exception ex) {
			buflogger.append(String.format("解析异常:%1$s\r\n", "" + ex.getMessage()));
			System.out.println("" + ex.getCause());
			ex.printStackTrace();
			throw new IllegalStateException("unresolved sql: " + statementSQL, ex);
		} finally {
			System.out.println("执行解析:" + buflogger.toString());
		}
	}

	// ANDs one condition per column onto the block's WHERE, or makes it the WHERE when there is
	// none; whereExpr is updated each time, so conditions nest as ((where AND c1) AND c2). With
	// rule {shopid: [1, 2]} on FROM t_sale s WHERE s.flag = 0 the result is WHERE s.flag = 0 AND
	// s.shopid IN ('1', '2'); non-null values are written as quoted strings, qualified by the
	// alias, else the table name.
	protected void onQueryBlockPolicy(SQLSelectQueryBlock queryBlock, String tabname, String tabAlias,
			Map<String, List<String>> rowPolicy) {
		SQLExpr whereExpr = queryBlock.getWhere();
		Set<String> fieldSet = rowPolicy.keySet();
		for (String fieldName : fieldSet) {
			List<String> values = rowPolicy.get(fieldName);
			if (values == null)
				continue;
			if (whereExpr == null) {
				// The key "@" carries raw condition text in its first value; each "@." becomes the
				// qualifier and a dot, so "@.orgid = 5" on alias s gives s.orgid = 5. An empty
				// list adds nothing.
				if ("@".equals(fieldName)) {
					if (values.size() > 0) {
						String condtext = values.get(0).toString();
						condtext = condtext.replaceAll("@\\.",
								StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
						// Wrapping the text as an identifier makes the visitor print it as
						// written, without parsing it.
						SQLExpr keyValue = new SQLIdentifierExpr(condtext);
						queryBlock.setWhere(keyValue);
						whereExpr = keyValue;
					}
					continue;
				}
				SQLExpr keyName = new SQLIdentifierExpr(
						StringUtils.isEmpty(tabAlias) ? tabname + "." + fieldName : tabAlias + "." + fieldName);
				SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
				for (Object value : values) {
					Object valueExpr;
					if (value == null) {
						// A null value becomes NULL in the list, which no row matches through IN.
						valueExpr = new SQLNullExpr();
					} else if (value instanceof String) {
						valueExpr = new SQLCharExpr((String) value);
					} else {
						valueExpr = new SQLCharExpr(value.toString());
					}
					keyValue.getTargetList().add((SQLExpr) valueExpr);
				}
				queryBlock.setWhere(keyValue);
				whereExpr = keyValue;
				continue;
			} else {
				if ("@".equals(fieldName)) {
					if (values.size() > 0) {
						String condtext = values.get(0).toString();
						condtext = condtext.replaceAll("@\\.",
								StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
						SQLExpr keyValue = new SQLIdentifierExpr(condtext);
						SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
						opCond.setLeft(whereExpr);
						opCond.setOperator(SQLBinaryOperator.BooleanAnd);
						opCond.setRight(keyValue);
						queryBlock.setWhere(opCond);
						whereExpr = opCond;
					}
					continue;
				}
				SQLExpr keyName = new SQLIdentifierExpr(
						StringUtils.isEmpty(tabAlias) ? tabname + "." + fieldName : tabAlias + "." + fieldName);
				SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
				for (Object value : values) {
					Object valueExpr;
					if (value == null) {
						valueExpr = new SQLNullExpr();
					} else if (value instanceof String) {
						valueExpr = new SQLCharExpr((String) value);
					} else {
						valueExpr = new SQLCharExpr(value.toString());
					}
					keyValue.getTargetList().add((SQLExpr) valueExpr);
				}
				SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
				opCond.setLeft(whereExpr);
				opCond.setOperator(SQLBinaryOperator.BooleanAnd);
				opCond.setRight(keyValue);
				queryBlock.setWhere(opCond);
				whereExpr = opCond;
			}

		}

	}

	// Same rules for a table on one side of a join. When the join is the FROM of a SELECT block,
	// conditions are ANDed into that block's WHERE; when it sits inside another join, into this
	// join's own ON. With any other parent nothing is written back; the expression is built first
	// and stored once after the loop.
	protected void onMySQLJoinTablePolicy(SQLJoinTableSource joinTableSource, String tabname, String tabAlias,
			Map<String, List<String>> rowPolicy) {
		SQLExpr whereExpr = null;
		SQLObject sqlObject = joinTableSource.getParent();

		if (sqlObject instanceof MySqlSelectQueryBlock) {
			MySqlSelectQueryBlock queryBlock = (MySqlSelectQueryBlock) joinTableSource.getParent();
			whereExpr = queryBlock.getWhere();
		} else if (sqlObject instanceof SQLJoinTableSource) {
			whereExpr = joinTableSource.getCondition();
		}

		Set<String> fieldSet = rowPolicy.keySet();
		for (String fieldName : fieldSet) {
			List<String> values = rowPolicy.get(fieldName);
			if (values == null)
				continue;
			if (whereExpr == null) {
				if ("@".equals(fieldName)) {
					// There is no size check here, so an "@" list must hold a value;
					// getDataRangeTable never stores an empty list.
					String condtext = values.get(0).toString();
					condtext = condtext.replaceAll("@\\.",
							StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
					SQLExpr keyValue = new SQLIdentifierExpr(condtext);
					whereExpr = keyValue;
					continue;
				}
				SQLExpr keyName = new SQLIdentifierExpr(
						StringUtils.isEmpty(tabAlias) ? tabname + "." + fieldName : tabAlias + "." + fieldName);
				SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
				for (Object value : values) {
					// 判断是字符串还是其他数据类型
					Object valueExpr;
					if (value == null) {
						valueExpr = new SQLNullExpr();
					} else if (value instanceof String) {
						valueExpr = new SQLCharExpr((String) value);
					} else {
						valueExpr = new SQLCharExpr(value.toString());
					}
					keyValue.getTargetList().add((SQLExpr) valueExpr);
				}
				whereExpr = keyValue;
				continue;
			} else {
				if ("@".equals(fieldName)) {
					String condtext = values.get(0).toString();
					condtext = condtext.replaceAll("@\\.",
							StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
					SQLExpr keyValue = new SQLIdentifierExpr(condtext);
					SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
					opCond.setLeft(whereExpr);
					opCond.setOperator(SQLBinaryOperator.BooleanAnd);
					opCond.setRight(keyValue);
					whereExpr = opCond;
					continue;
				}
				SQLExpr keyName = new SQLIdentifierExpr(
						StringUtils.isEmpty(tabAlias) ? tabname + "." + fieldName : tabAlias + "." + fieldName);
				SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
				for (Object value : values) {
					Object valueExpr;
					if (value == null) {
						valueExpr = new SQLNullExpr();
					} else if (value instanceof String) {
						valueExpr = new SQLCharExpr((String) value);
					} else {
						valueExpr = new SQLCharExpr(value.toString());
					}
					keyValue.getTargetList().add((SQLExpr) valueExpr);
				}
				SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
				opCond.setLeft(whereExpr);
				opCond.setOperator(SQLBinaryOperator.BooleanAnd);
				opCond.setRight(keyValue);
				whereExpr = opCond;
			}

		}
		// With no rules whereExpr is still the original, so writing it back leaves the SQL as it
		// was.
		if (sqlObject instanceof MySqlSelectQueryBlock) {
			((MySqlSelectQueryBlock) joinTableSource.getParent()).setWhere(whereExpr);
		} else if (sqlObject instanceof SQLJoinTableSource) {
			joinTableSource.setCondition(whereExpr);

		}
	}

	// Builds a statement with the same configuration, id and command type around the new SqlSource
	// and copies the listed settings; others take the builder's defaults. The result is not added
	// to the configuration, so it serves only the current call.
	public static MappedStatement copyFromMappedStatement(MappedStatement ms, SqlSource newSqlSource) {
		MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), newSqlSource,
				ms.getSqlCommandType());
		builder.resource(ms.getResource());
		builder.fetchSize(ms.getFetchSize());
		builder.statementType(ms.getStatementType());
		builder.keyGenerator(ms.getKeyGenerator());
		// The builder takes key properties as one string, and only the first of several is passed
		// on.
		builder.keyProperty(ms.getKeyProperties() == null ? null : ms.getKeyProperties()[0]);
		builder.timeout(ms.getTimeout());
		builder.parameterMap(ms.getParameterMap());
		builder.resultMaps(ms.getResultMaps());
		builder.resultSetType(ms.getResultSetType());
		builder.cache(ms.getCache());
		builder.flushCacheRequired(ms.isFlushCacheRequired());
		builder.useCache(ms.isUseCache());
		return builder.build();
	}

}
