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
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.calnotor.redis.component.FtJedisPool;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.model.ServiceSession;
import com.product.util.SpringBeanFactory;
import com.product.util.SpringContext;

import java.util.ArrayList;
import java.util.Date;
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
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

@Intercepts({@Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class,
		RowBounds.class, ResultHandler.class})})
public class DataRangeExecutorWrapper implements Interceptor {
	private static Logger sqlLog = Logger.getLogger(DataRangeExecutorWrapper.class);
	private String dbType;

	@SuppressWarnings("unchecked")
	public Object intercept(Invocation invocation) throws Throwable {
		// 非正式环境不解析
		if (SpringContext.getActiveProfile().equals("local") || SpringContext.getActiveProfile().equals("test")) {
			return invocation.proceed();
		}
		MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
		if (invocation.getArgs()[1] instanceof Map<?, ?>) {
			Map<String, Object> parameter = ((Map<String, Object>) invocation.getArgs()[1]);
			if (parameter.get("servicesession") != null) {
				ServiceSession serviceSession = (ServiceSession) parameter.get("servicesession");
				BoundSql boundSql = mappedStatement.getBoundSql(parameter);
				String sql = boundSql.getSql();
				try {
					sqlLog.info("parse start ==>" + new Date().getTime());
					String newSql = onMySQLAnalyzeRequest(sql, serviceSession);
					sqlLog.info("parse end ==>" + new Date().getTime());
					// 替换SQL语句
					SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql);
					MappedStatement newMs = copyFromMappedStatement(mappedStatement, sqlSource);
					invocation.getArgs()[0] = newMs;

				} catch (Exception e) {
					// 解析异常时使用原语句，继续执行后面的逻辑
					invocation.getArgs()[0] = mappedStatement;
					sqlLog.error("unresovled sql:" + sql);
					sqlLog.error(e.getMessage(), e.getCause());
				}
			} else {
				sqlLog.error("not standard sql" + mappedStatement.getBoundSql(invocation.getArgs()[1]));

			}
		} else {
			sqlLog.error("not standard sql" + mappedStatement.getBoundSql(invocation.getArgs()[1]));
		}
		return invocation.proceed();
	}

	@Override
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	@Override
	public void setProperties(Properties properties) {
		dbType = properties.getProperty("dbType");
		if (dbType == null || dbType.equals("")) {
			dbType = "mysql";
		}

	}

	/**
	 * 根据不同的表类型获取对应的数据范围
	 * 
	 * @param tableName
	 * @return 数据范围
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<String>> getDataRangeTable(ServiceSession serviceSession, String tableName) {
		sqlLog.info("datarange start ==>" + new Date().getTime());
		Map<String, List<String>> columnMap = new HashMap<String, List<String>>();
		FtJedisPool jedisPool = (FtJedisPool) SpringBeanFactory.getBean("jedisPool");
		Jedis jedis = jedisPool.getResource();
		try {
			Set<String> tidSets = jedis.zrange("datarangetableref", (long) 0, (long) -1);
			if (tidSets != null && tidSets.size() > 0) {
				Pipeline pipeline = jedis.pipelined();
				List<Response<List<String>>> list = new ArrayList<Response<List<String>>>();
				for (String rid : tidSets) {
					list.add(pipeline.hmget("datarangetableref:" + rid, new String[] {"tableName", "type", "columnName"}));
				}
				pipeline.sync();
				List<String> tableList;
				for (Response<List<String>> resp : list) {
					tableList = resp.get();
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
						if (valList.size() > 0) {
							columnMap.put(tableList.get(2), valList);
						}
					}
				}
			}
		} catch (Exception e) {
			sqlLog.error(e.getMessage(), e.getCause());
		} finally {
			jedis.close();
		}
		sqlLog.info("datarange end ==>" + new Date().getTime());
		return columnMap;
	}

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

	/**
	 * 解析MYSQL语句并写入数据范围条件，解析失败时返回原语句
	 * 
	 * @param statementSQL
	 */
	@SuppressWarnings("rawtypes")
	public String onMySQLAnalyzeRequest(String statementSQL, ServiceSession serviceSession) {
		sqlLog.info("解析开始:sql=" + statementSQL);
		try {
			// 解析出抽象语句树
			SQLStatementParser parser = new MySqlStatementParser(statementSQL);
			SQLStatement statement = parser.parseStatement();
			StringBuffer buffer = new StringBuffer();
			MySqlOutputVisitor myVisitor = new MySqlOutputVisitor(buffer) {
				// 条件写入
				public boolean visit(SQLExprTableSource x) {
					// 表名
					String tableName = x.toString();
					sqlLog.info("解析出表:table=" + tableName);
					if (!StringUtils.isEmpty(tableName)) {
						Map<String, List<String>> rowPolicy = getDataRangeTable(serviceSession, tableName);
						SQLObject tableParent = x.getParent();
						if (tableParent instanceof MySqlSelectQueryBlock) {
							onQueryBlockPolicy((MySqlSelectQueryBlock) tableParent, tableName, x.getAlias(), rowPolicy);
						} else if (tableParent instanceof SQLJoinTableSource) {
							onMySQLJoinTablePolicy((SQLJoinTableSource) tableParent, tableName, x.getAlias(), rowPolicy);
						}
					}
					return super.visit(x);
				}

				public boolean visit(MySqlSelectQueryBlock x) {
					// 反向寻找
					SQLTableSource tabSource = x.getFrom();
					tabSource.setParent(x);
					return super.visit(x);
				}

				@Override
				public void endVisit(MySqlSelectQueryBlock x) {
					sqlLog.info("===>解析完成");
				}
			};
			statement.accept(myVisitor);
			sqlLog.info("解析完成 newsql=" + buffer);
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			sqlLog.error(String.format("解析异常:%1$s\r\n", e.getMessage() + ""));
			return statementSQL;
		}
	}

	public String onMySQLAnalyzeRequest(String statementSQL, Map<String, Map<String, List<String>>> dataPolicy) {
		final StringBuffer buflogger = new StringBuffer();
		buflogger.append(String.format("解析SQL:%1$s\r\n", statementSQL));
		try {
			// 解析出抽象语句树
			SQLStatementParser parser = new MySqlStatementParser(statementSQL);
			SQLStatement statement = parser.parseStatement();
			StringBuffer buffer1 = new StringBuffer();
			MySqlOutputVisitor myVisitor = new MySqlOutputVisitor(buffer1) {
				// 条件写入
				public boolean visit(SQLExprTableSource x) {
					// 表名
					String tableName = x.toString();
					buflogger.append(String.format("解析出表:%1$s\r\n", tableName));

					if (!StringUtils.isEmpty(tableName) && dataPolicy.containsKey(tableName.toLowerCase())) {
						Map<String, List<String>> rowPolicy = dataPolicy.get(tableName.toLowerCase());
						SQLObject tableParent = x.getParent();
						if (tableParent instanceof MySqlSelectQueryBlock) {
							onQueryBlockPolicy((MySqlSelectQueryBlock) tableParent, tableName, x.getAlias(), rowPolicy);
						} else if (tableParent instanceof SQLJoinTableSource) {
							onMySQLJoinTablePolicy((SQLJoinTableSource) tableParent, tableName, x.getAlias(), rowPolicy);
						}
					}
					return super.visit(x);
				}

				public boolean visit(MySqlSelectQueryBlock x) {
					// 反向寻找
					SQLTableSource tabSource = x.getFrom();
					tabSource.setParent(x);
					return super.visit(x);
				}

				@Override
				public void endVisit(MySqlSelectQueryBlock x) {
					sqlLog.info("===>解析完成");
				}
			};
			statement.accept(myVisitor);
			return buffer1.toString();
		} catch (Exception e) {
			buflogger.append(String.format("解析异常:%1$s\r\n", e.getMessage() + ""));
			System.out.println(e.getCause() + "");
			e.printStackTrace();
			return statementSQL;
		} finally {
			System.out.println("执行解析:" + buflogger.toString());
		}
	}

	/**
	 * 将数据范围条件写入查询块的where条件
	 * 
	 * @param queryBlock
	 * @param rowPolicy
	 */
	protected void onQueryBlockPolicy(SQLSelectQueryBlock queryBlock, String tabname, String tabAlias,
			Map<String, List<String>> rowPolicy) {
		SQLExpr whereExpr = queryBlock.getWhere();
		Set<String> fieldSet = rowPolicy.keySet();
		for (String fieldName : fieldSet) {
			List<String> values = (List<String>) rowPolicy.get(fieldName);
			if (values == null) {
				continue;
			}
			// 尚无where条件
			if (whereExpr == null) {
				//动态条件
				if ("@".equals(fieldName)) {
					if (values.size() > 0) {
						String condtext = values.get(0).toString();
						condtext = condtext.replaceAll("@\\.",
								StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
						SQLExpr keyValue = new SQLIdentifierExpr(condtext);
						queryBlock.setWhere(keyValue);
						whereExpr = keyValue;
					}
					continue;
				}
				SQLExpr keyName = new SQLIdentifierExpr(
						StringUtils.isEmpty(tabAlias) ? (tabname + "." + fieldName) : tabAlias + "." + fieldName);
				SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
				for (Object value : values) {
					SQLValuableExpr expr = null;
					Object o;
					if (value == null) {
						o = new SQLNullExpr();
					} else if (value instanceof String) {
						o = new SQLCharExpr((String) value);
					} else {
						o = new SQLCharExpr(value.toString());
					}
					keyValue.getTargetList().add(o);
				}
				queryBlock.setWhere(keyValue);
				whereExpr = keyValue;
			} else {
				//动态条件
				if ("@".equals(fieldName)) {
					if (values.size() > 0) {
						String condtext = values.get(0).toString();
						condtext = condtext.replaceAll("@\\.",
								StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
						SQLExpr keyValue = new SQLIdentifierExpr(condtext);
						SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
						opCond.setLeft(whereExpr);
						// 以AND连接原有条件
						opCond.setOperator(SQLBinaryOperator.BooleanAnd);
						opCond.setRight(keyValue);
						queryBlock.setWhere(opCond);
						whereExpr = opCond;
					}
					continue;
				}
				SQLExpr keyName = new SQLIdentifierExpr(
						StringUtils.isEmpty(tabAlias) ? (tabname + "." + fieldName) : tabAlias + "." + fieldName);
				SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
				for (Object value : values) {
					SQLValuableExpr expr = null;
					Object o;
					if (value == null) {
						o = new SQLNullExpr();
					} else if (value instanceof String) {
						o = new SQLCharExpr((String) value);
					} else {
						o = new SQLCharExpr(value.toString());
					}
					keyValue.getTargetList().add(o);
				}
				SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
				opCond.setLeft(whereExpr);
				// 以AND连接原有条件
				opCond.setOperator(SQLBinaryOperator.BooleanAnd);
				opCond.setRight(keyValue);
				queryBlock.setWhere(opCond);
				whereExpr = opCond;
			}
		}
	}

	/**
	 * 将数据范围条件写入关联表的条件
	 * 
	 * @param joinTableSource
	 * @param rowPolicy
	 */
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
			List<String> values = (List<String>) rowPolicy.get(fieldName);
			if (values == null) {
				continue;
			}
			// 尚无条件
			if (whereExpr == null) {
				if ("@".equals(fieldName)) {
					String condtext = values.get(0).toString();
					condtext = condtext.replaceAll("@\\.",
							StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
					SQLExpr keyValue = new SQLIdentifierExpr(condtext);
					whereExpr = keyValue;
					continue;
				}
				SQLExpr keyName = new SQLIdentifierExpr(
						StringUtils.isEmpty(tabAlias) ? (tabname + "." + fieldName) : tabAlias + "." + fieldName);
				SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
				for (Object value : values) {
					SQLValuableExpr expr = null;
					Object o;
					if (value == null) {
						o = new SQLNullExpr();
					} else if (value instanceof String) {
						o = new SQLCharExpr((String) value);
					} else {
						o = new SQLCharExpr(value.toString());
					}
					keyValue.getTargetList().add(o);
				}
				whereExpr = keyValue;
			} else {
				if ("@".equals(fieldName)) {
					String condtext = values.get(0).toString();
					condtext = condtext.replaceAll("@\\.",
							StringUtils.isEmpty(tabAlias) ? tabname + "." : tabAlias + ".");
					SQLExpr keyValue = new SQLIdentifierExpr(condtext);
					SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
					opCond.setLeft(whereExpr);
					// 以AND连接原有条件
					opCond.setOperator(SQLBinaryOperator.BooleanAnd);
					opCond.setRight(keyValue);
					whereExpr = opCond;
					continue;
				}
				SQLExpr keyName = new SQLIdentifierExpr(
						StringUtils.isEmpty(tabAlias) ? (tabname + "." + fieldName) : tabAlias + "." + fieldName);
				SQLInListExpr keyValue = new SQLInListExpr(keyName, false);
				for (Object value : values) {
					SQLValuableExpr expr = null;
					Object o;
					if (value == null) {
						o = new SQLNullExpr();
					} else if (value instanceof String) {
						o = new SQLCharExpr((String) value);
					} else {
						o = new SQLCharExpr(value.toString());
					}
					keyValue.getTargetList().add(o);
				}
				SQLBinaryOpExpr opCond = new SQLBinaryOpExpr();
				opCond.setLeft(whereExpr);
				// 以AND连接原有条件
				opCond.setOperator(SQLBinaryOperator.BooleanAnd);
				opCond.setRight(keyValue);
				whereExpr = opCond;
			}
		}
		if (sqlObject instanceof MySqlSelectQueryBlock) {
			MySqlSelectQueryBlock queryBlock = (MySqlSelectQueryBlock) joinTableSource.getParent();
			queryBlock.setWhere(whereExpr);
		} else if (sqlObject instanceof SQLJoinTableSource) {
			joinTableSource.setCondition(whereExpr);
		}
	}

	/**
	 * 
	 * @param ms
	 * @param newSqlSource
	 * @return MappedStatement
	 */
	private MappedStatement copyFromMappedStatement(MappedStatement ms, SqlSource newSqlSource) {
		MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), newSqlSource,
				ms.getSqlCommandType());
		builder.resource(ms.getResource());
		builder.fetchSize(ms.getFetchSize());
		builder.statementType(ms.getStatementType());
		builder.keyGenerator(ms.getKeyGenerator());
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
