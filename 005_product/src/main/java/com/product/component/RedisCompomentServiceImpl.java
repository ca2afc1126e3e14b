package com.product.component;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.redis.component.RedisClient;
import com.calnotor.redis.constant.RedisConstant;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.product.controller.ProductController;
import com.product.model.ServiceSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * 基于RedisClient的基类实现
 */
public abstract class RedisCompomentServiceImpl<X> extends BaseCompomentServiceImpl<RedisClient, X> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProductController.class);

	/**
	 * 键失效周期
	 */
	private int keepSeconds;

	/**
	 * 索引字段,支持多个
	 */
	private List<String> indexFields;

	/**
	 * Passed unchanged to the client as the expiry of rows on insert and upsert.
	 */
	public int getKeepSeconds() {
		return keepSeconds;
	}

	public void setKeepSeconds(int keepSeconds) {
		this.keepSeconds = keepSeconds;
	}

	/**
	 * Passed as-is to insert, upsert and delete, so it is null if never set.
	 */
	public List<String> getIndexFields() {
		return indexFields;
	}

	public void setIndexFields(List<String> indexFields) {
		this.indexFields = indexFields;
	}

	/**
	 * Base for collections stored through RedisClient; every row operation passes the collection
	 * name, the key field value, the index fields and the expiry.
	 */
	public RedisCompomentServiceImpl(String collectionName, String keyfieldName) {
		super(collectionName, keyfieldName);
	}

	@Override
	protected long onCount(ServiceSession session, final RedisClient template, Query query, String collectionName) {
		DBObject dbQuery = query.getQueryObject();
		String redisQuery = null;
		List<String> otherKeys = new ArrayList<String>();
		Set<String> keySet = dbQuery.keySet();
		for (String keyName : keySet) {
			if (StringUtils.isEmpty(redisQuery)) {
				// The first query field becomes the main key and the rest go to otherKeys, in the
				// key set's order. For example, collection goods with {code:1001} gives
				// "goods:code:1001". An empty query leaves redisQuery null.
				redisQuery = String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbQuery.get(keyName));
			} else {
				otherKeys.add(String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbQuery.get(keyName)));
			}
		}
		// With no conditions the client gets a null main key and an empty otherKeys list.
		return template.onCount(getCollectionName(), redisQuery, otherKeys);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> List<T> onFind(ServiceSession session, final RedisClient template, Query query, Class<T> entityClass, String collectionName) {
		List<T> response = new ArrayList<T>();
		List<String> fieldList = new ArrayList<String>();
		List<String> operatorList = new ArrayList<String>();
		List<Object> argslist = new ArrayList<Object>();
		DBObject dbQuery = query.getQueryObject();
		int limit = query.getLimit();
		int skip = query.getSkip();
		String redisQuery = null;
		boolean isLuaQuery = false;
		List<String> otherKeys = new ArrayList<String>();
		Set<String> keySet = dbQuery.keySet();
		/**
		 * 可能存在多个字段一起的组合条件,hash标签的索引设计,以最先匹配的做KEY,后面的为FIELD
		 */
		for (String keyName : keySet) {
			Object dbValue = dbQuery.get(keyName);
			if (StringUtils.isEmpty(redisQuery)) {
				// A Map or List value is formatted into the key through its toString.
				redisQuery = String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbValue);
			} else {
				otherKeys.add(String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbValue));
			}
			// An operator map such as {">": 10, "<=": 20} adds one condition per entry on the same
			// field. Entries with unknown operators are dropped without notice.
			if (dbValue instanceof Map) {
				// 组合的表达式为LUA脚本模式
				isLuaQuery = true;
				Map<String, Object> dataRow = ((Map<String, Object>) dbValue);
				Set<String> operKeys = dataRow.keySet();
				for (String operKey : operKeys) {
					Object operValue = dataRow.get(operKey);
					if ("=".equals(operKey)) {
						fieldList.add(keyName);
						operatorList.add("=");
						argslist.add(operValue);
					} else if (">".equals(operKey)) {
						fieldList.add(keyName);
						operatorList.add(">");
						argslist.add(operValue);
					} else if (">=".equals(operKey)) {
						fieldList.add(keyName);
						operatorList.add(">=");
						argslist.add(operValue);
					} else if ("<".equals(operKey)) {
						fieldList.add(keyName);
						operatorList.add("<");
						argslist.add(operValue);
					} else if ("<=".equals(operKey)) {
						fieldList.add(keyName);
						operatorList.add("<=");
						argslist.add(operValue);
					} else if ("!=".equals(operKey)) {
						fieldList.add(keyName);
						operatorList.add("!=");
						argslist.add(operValue);
					} else if ("like".equals(operKey)) {
						fieldList.add(keyName);
						operatorList.add("like");
						argslist.add(operValue);
					} else if ("in".equals(operKey)) {
						fieldList.add(keyName);
						operatorList.add("in");
						// "in" always gets a list argument; a single value is wrapped in a
						// one-element list.
						if (operValue instanceof List) {
							argslist.add(operValue);
						} else {
							List<Object> sublist = new ArrayList<Object>();
							sublist.add(operValue);
							argslist.add(sublist);
						}
					}
				}
			} else if (dbValue instanceof List) {
				// IN模式
				isLuaQuery = true;
				fieldList.add(keyName);
				operatorList.add("in");
				argslist.add(dbValue);
			} else {
				fieldList.add(keyName);
				operatorList.add("=");
				argslist.add(dbValue);
			}
		}
		if (isLuaQuery) {
			List<String> results = null;
			LOGGER.info("... queryByLua 查询到结果集：" + results.size());

			for (String id : results) {
				Map<String, String> dataMap = template.onQueryById(getCollectionName(), id);
				String data = JSON.toJSONString(dataMap);
				T dataRow = (T) JSON.parseObject(data, entityClass);
				response.add(dataRow);
			}
		} else if (keySet.size() < 1) {
			// This call takes limit before skip; the call by condition takes skip before limit.
			List<Map<String, String>> dataList = template.onQueryPage(getCollectionName(), limit, skip, RedisConstant.Sort.nosort);
			for (Map<String, String> dataMap : dataList) {
				String data = JSON.toJSONString(dataMap);
				T dataRow = (T) JSON.parseObject(data, entityClass);
				response.add(dataRow);
			}
		} else {
			List<String> dataList = template.onQueryPageByCondition(RedisConstant.Sort.nosort, getCollectionName(), skip, limit, redisQuery, otherKeys);
			for (String dataKey : dataList) {
				// Each matched id is loaded separately, then turned into the entity by going
				// through JSON.
				Map<String, String> dataMap = template.onQueryById(getCollectionName(), dataKey);
				String data = JSON.toJSONString(dataMap);
				T dataRow = (T) JSON.parseObject(data, entityClass);
				response.add(dataRow);
			}
		}
		return response;
	}

	/**
	 * Later puts overwrite earlier ones, so query fields win over $setOnInsert, and $setOnInsert
	 * wins over $set. For example, $set {a:1}, $setOnInsert {a:2} and query {id:5} give {a:2,
	 * id:5}.
	 */
	protected DBObject onDefaultRowInsert(Query query, Update update) {
		DBObject dbInsert = new BasicDBObject();
		DBObject dbUpdateObject = update.getUpdateObject();
		Object oDataSet = dbUpdateObject.get("$set");
		Object oDataInsert = dbUpdateObject.get("$setOnInsert");
		if (oDataSet != null && oDataSet instanceof DBObject) {
			dbInsert.putAll((DBObject) oDataSet);
		}
		if (oDataInsert != null && oDataInsert instanceof DBObject) {
			dbInsert.putAll((DBObject) oDataInsert);
		}
		dbInsert.putAll(query.getQueryObject());
		return dbInsert;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onUpsert(ServiceSession session, RedisClient template, Query query, Update update, String collectionName) {
		DBObject dbQuery = query.getQueryObject();

		// The query must carry the key field, because only that value identifies the row.
		String primaryKey = TypeUtils.castToString(dbQuery.get(getKeyfieldName()));
		// Redis没有虚拟字段的问题,原样赋值即可
		Map<String, Object> updateRow = new HashMap<String, Object>();
		Map<String, Object> InsertRow = new HashMap<String, Object>();

		// Only $set and $setOnInsert are read; other operators such as $inc are ignored. Their
		// values must be BasicDBObject or the cast throws.
		Set<String> keys = update.getUpdateObject().keySet();
		for (String keyname : keys) {
			if ("$set".equalsIgnoreCase(keyname)) {
				BasicDBObject updateMap = (BasicDBObject) update.getUpdateObject().get(keyname);
				updateRow.putAll(updateMap);
			} else if ("$setOnInsert".equalsIgnoreCase(keyname)) {
				BasicDBObject insertMap = (BasicDBObject) update.getUpdateObject().get(keyname);
				updateRow.putAll(insertMap);
			}
		}
		template.onRowUpsert(getCollectionName(), updateRow, InsertRow, primaryKey, getIndexFields(), getKeepSeconds());
	}

	@Override
	protected void onInsert(ServiceSession session, RedisClient template, JSONObject dataRow, String collectionName) {
		String primaryKey = dataRow.getString(getKeyfieldName());
		System.out.println("name--->" + getCollectionName() + "  key->" + primaryKey + " data--->" + JSON.toJSONString(dataRow));
		template.onRowInsert(getCollectionName(), dataRow, primaryKey, getIndexFields(), getKeepSeconds());
	}

	@Override
	protected void onRemove(ServiceSession session, RedisClient template, Query query, String collectionName) {
		DBObject dbQuery = query.getQueryObject();
		String primaryKey = TypeUtils.castToString(dbQuery.get(getKeyfieldName()));
		// Only the key field of the query is used; any other conditions are ignored.
		template.onRowDelete(getCollectionName(), primaryKey, getIndexFields());
	}
}
