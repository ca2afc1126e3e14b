/*
 * Fills values of a request object from a row read through the template that subclasses supply.
 * onAction scans the declared fields of beanClass for ReferQuery annotations, single or repeated,
 * and runs each one whose flags include the current operation or All. The query JSON becomes a
 * chain of equality criteria, where a "$name" value is read from the target object, and the set
 * JSON maps target keys to the columns to project. A Map target gets one row copied in, while an
 * ArrayList target is looked up with in conditions and each element is matched back to its rows.
 */
package com.product.annotation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 查询关联注解
 *
 * @param <T>
 */
public abstract class ReferQueryImpl<T extends FMybatisTemplate> extends BaseAnnotationService<ReferQuery> {
	private final static Logger logger = LoggerFactory.getLogger(ReferQueryImpl.class);

	/**
	 * Fetched for each lookup before the try block, so an exception thrown here is not logged
	 * locally but propagates out of onAction.
	 */
	protected abstract T getTemplate();

	/**
	 * Passes ReferQuery.class to the base service; onAction uses getAnnotationClass() to find
	 * single annotations.
	 */
	public ReferQueryImpl() {
		super(ReferQuery.class);
	}

	/**
	 * 执行关联查询
	 * 
	 * @param targetObject
	 *            请求对象
	 * @param field
	 *            请求对象成员项
	 * @param referQuery
	 *            关联查询注解
	 * @param operFlag
	 *            注解上定义的操作标记
	 * @throws Exception
	 *             异常错误
	 */
	@SuppressWarnings("rawtypes")
	private void onActionField(Object targetObject, Field field, ReferQuery referQuery, OperationFlag operFlag)
			throws Exception {
		// table is passed to the template as the source name; query and set must be JSON object
		// text, parsed below after the flag check.
		String tagTable = referQuery.table();
		String tagQuery = referQuery.query();
		String tagSet = referQuery.set();
		OperationFlag[] tagFlags = referQuery.operationFlags();

		boolean actionFlag = false;
		// For example, flags {Insert} with operFlag Update skip the annotation, and {All} runs it
		// for any operation; operFlag must be non-null because equals is called on it.
		for (OperationFlag flag : tagFlags) {
			if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
				actionFlag = true;
				break;
			}
		}

		if (!actionFlag)
			return;

		JSONObject paramsQuery = JSON.parseObject(tagQuery);
		JSONObject paramsSet = JSON.parseObject(tagSet);

		Criteria criteria = null;

		// For query {"userId":"$uid","state":1} and a target whose uid is 7, this builds
		// where(userId).is(7).and(state).is(1); an empty query leaves criteria null and no lookup
		// happens.
		Set<String> keySet = paramsQuery.keySet();
		for (String key : keySet) {
			Object value = paramsQuery.get(key);
			if (value != null && value instanceof String) {
				String keyValue = (String) value;
				if (keyValue.startsWith("$")) {
					value = onValueGet(targetObject, keyValue.substring(1));
				}
			}
			if (criteria == null)
				criteria = Criteria.where(key).is(value);
			else
				criteria = criteria.and(key).is(value);
		}

		if (criteria != null) {
			Query query = new Query(criteria);
			// Inverts the set map so a returned column can be written under its target key: set
			// {"userName":"name"} gives name→userName, and only name is projected.
			Map<String, String> keyMap = new HashMap<String, String>();
			keySet = paramsSet.keySet();
			for (String key : keySet) {
				keyMap.put(paramsSet.getString(key), key);
				query.fields().include(paramsSet.getString(key));
			}

			
			T template = getTemplate();
			try {
				// A missing row or a template failure is logged and not thrown, so the target
				// keeps its values and onAction carries on with the next field.
				Map<String, Object> resultRow = template.selectOne(query, tagTable, 1);
				if (resultRow != null) {
					keySet = resultRow.keySet();
					for (String key : keySet)
						onValueSet(targetObject, keyMap.get(key), resultRow.get(key));
				} else
					printStack(logger, "ReferQueryImpl", String.format("根据查询条件->【%1$s】获取不到结果值", query));
			} catch (Exception e) {
				printStack(logger, "ReferQueryImpl", e, "请求数据库或写入发生异常");
			}
		}
	}
	
	
	
	/**
	 * 执行关联查询，列表对象按 in 条件查询
	 * 
	 * @param targetObject
	 *            请求对象
	 * @param field
	 *            请求对象成员项
	 * @param referQuery
	 *            关联查询注解
	 * @param operFlag
	 *            注解上定义的操作标记
	 * @throws Exception
	 *             异常错误
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void onActionFieldByIn(Object targetObject, Field field, ReferQuery referQuery, OperationFlag operFlag)
			throws Exception {
		String tagTable = referQuery.table();
		String tagQuery = referQuery.query();
		String tagSet = referQuery.set();
		OperationFlag[] tagFlags = referQuery.operationFlags();

		// Uses the same flag gate as onActionField, so the lookup runs only when operFlag or All
		// appears in the annotation's flags.
		boolean actionFlag = false;
		for (OperationFlag flag : tagFlags) {
			if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
				actionFlag = true;
				break;
			}
		}

		if (!actionFlag)  return;
 		JSONObject paramsQuery = JSON.parseObject(tagQuery);
		JSONObject paramsSet = JSON.parseObject(tagSet);

		Criteria criteria = null;
		// Only an ArrayList takes the batched path; any other List falls to the else branch below
		// and is read as a single object.
		if(targetObject instanceof ArrayList){
			List  jsonlist = (ArrayList) targetObject;
			Set<String> keySet = paramsQuery.keySet();
			for (String key : keySet) {
				// Collects the distinct "$" values over all elements: uids 3,3,5 give {3,5} and an
				// in condition, while all 3 gives {3} and is(3). A literal value is never added to
				// s, so that key adds no condition, and an empty list leaves criteria null.
				Set<Object> s=new HashSet<Object>();
				Object value = paramsQuery.get(key);
				if (value != null && value instanceof String) {
					String keyValue = (String) value;
					if (keyValue.startsWith("$")) {
						for(int i=0 ; i<jsonlist.size();i++){
						   Object o =jsonlist.get(i);
						   value = onValueGet(o, keyValue.substring(1));
						   s.add(value);
						}
					}
				}
				if (criteria == null){  
					if(s.size()>1){
					     criteria = Criteria.where(key).in(s);
					}else{
						for(Object o: s){
						    criteria = Criteria.where(key).is(o);
						}
					}
			    }else{
				   if(s.size()>1){
						criteria = criteria.and(key).in(s);
				   }else{
						for(Object o: s){
						    criteria = criteria.and(key).is(o);
						}
					}
			    }
			}

			if (criteria != null) {
				Query query = new Query(criteria);
				Map<String, String> keyMap = new HashMap<String, String>();
				keySet = paramsSet.keySet();
				for (String key : keySet) {
					keyMap.put(paramsSet.getString(key), key);
					query.fields().include(paramsSet.getString(key));
				}
				// The query columns are projected too, because onValueSet matches each returned
				// row to list elements by comparing those columns.
				keySet = paramsQuery.keySet();
				for (String key : keySet) {
					query.fields().include(key);
				}
				T template = getTemplate();
				try {
					List<Map<String, Object>> resultRow = template.select(query, tagTable, 1);
					if (resultRow != null) {
						//根据query  key映射值 
						onValueSet(targetObject, resultRow, paramsQuery, paramsSet,field);
					} else
						printStack(logger, "ReferQueryImpl", String.format("根据查询条件->【%1$s】获取不到结果值", query));
				} catch (Exception e) {
					printStack(logger, "ReferQueryImpl", e, "请求数据库或写入发生异常");
				}
			}
		}else{

			// Handles a non-ArrayList target exactly as onActionField does.
			Set<String> keySet = paramsQuery.keySet();
			for (String key : keySet) {
				Object value = paramsQuery.get(key);
				if (value != null && value instanceof String) {
					String keyValue = (String) value;
					if (keyValue.startsWith("$")) {
						value = onValueGet(targetObject, keyValue.substring(1));
					}
				}
				if (criteria == null)
					criteria = Criteria.where(key).is(value);
				else
					criteria = criteria.and(key).is(value);
			}

			if (criteria != null) {
				Query query = new Query(criteria);
				Map<String, String> keyMap = new HashMap<String, String>();
				keySet = paramsSet.keySet();
				for (String key : keySet) {
					keyMap.put(paramsSet.getString(key), key);
					query.fields().include(paramsSet.getString(key));
				}
				T template = getTemplate();
				try {
					Map<String, Object> resultRow = template.selectOne(query, tagTable, 1);
					if (resultRow != null) {
						keySet = resultRow.keySet();
						for (String key : keySet)
							onValueSet(targetObject, keyMap.get(key), resultRow.get(key));
					} else
						printStack(logger, "ReferQueryImpl", String.format("根据查询条件->【%1$s】获取不到结果值", query));
				} catch (Exception e) {
					printStack(logger, "ReferQueryImpl", e, "请求数据库或写入发生异常");
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass)
			throws Exception {
		// A null target is logged and ignored instead of throwing.
		if (targetObject == null) {
			printStack(logger, "ReferQueryImpl", "请求写入对象禁止为空");
			return;
		}

		// getDeclaredFields skips inherited fields, so annotations on a superclass of beanClass
		// are not processed.
		Field[] fields = beanClass.getDeclaredFields();

		for (Field field : fields) {
			// Repeated annotations always go to onActionField, whatever the target type, even when
			// the target is a list.
			if (field.isAnnotationPresent(ReferQueryRepeatedValues.class)) {
				ReferQueryRepeatedValues repeatedValues = field.getAnnotation(ReferQueryRepeatedValues.class);
				ReferQuery[] referQuerys = repeatedValues.value();
				for (ReferQuery referQuery : referQuerys)
					onActionField(targetObject, field, referQuery, operFlag);
			} else if (field.isAnnotationPresent(getAnnotationClass())) {
				ReferQuery referQuery = field.getAnnotation(getAnnotationClass());
				// A target that is neither a Map, a JSONObject nor a List is skipped for single
				// annotations.
				if (targetObject instanceof Map) {
					onActionField(targetObject, field, referQuery, operFlag);
				} else if (targetObject instanceof JSONObject) {
					onActionField(targetObject, field, referQuery, operFlag);
				}
				else if (targetObject instanceof List) {
					onActionFieldByIn(targetObject, field, referQuery, operFlag);
				} 
			}
		}
	}

	
	/**
	 * Does nothing unless the target is an ArrayList. For each set key and each element, it writes
	 * the column value from the row whose query columns all match that element.
	 */
	@SuppressWarnings("unchecked")
	public void onValueSet(Object targetObject,List<Map<String, Object>> resultRow,JSONObject paramsQuery, JSONObject paramsSet,Field field) {
		if(targetObject instanceof ArrayList){
			List<Map<String, Object>>  jsonlist = (ArrayList<Map<String, Object>>) targetObject;
			//拿到query 的key集合。
			Set<String> querySet = paramsQuery.keySet();
			Set<String> set = paramsSet.keySet();
			for(String key : set){
				for(int i=0 ;i<jsonlist.size();i++){
					JSONObject source=new JSONObject( jsonlist.get(i));
					// Puts an empty string under the annotated field's name when that key is
					// absent, before any set keys are written.
					if(!source.containsKey(field.getName())){
						source.put(field.getName(),"");
					}
					Object value =null;
					for(Map<String, Object> map : resultRow){
						// num reaches paramsQuery.size() only when every query key matches; with
						// two keys and one miss it ends at 0. Comparing String.valueOf makes 7 and
						// "7" equal, and null matches a missing column.
						int  num = 0 ;
						for(String query : querySet){
							Object paramsvalue = paramsQuery.get(query);
							if (paramsvalue != null && paramsvalue instanceof String) {
								String keyValue = (String) paramsvalue;
								if (keyValue.startsWith("$")) {
									 // The "$" is stripped to get the element's property name; a
									 // literal value is compared as it stands.
									 paramsvalue = source.get(keyValue.substring(1));
								}
							}
							if(  String.valueOf(paramsvalue).equals( String.valueOf(map.get(query)))){
								num ++;
							}else{
								num --;
							}
						}
						// The last matching row wins; with no match, value stays null and null is
						// written.
						if(num==paramsQuery.size()){
							// paramsSet.get(key) is the column name, so the element gets that
							// column of the matching row under the set key.
							value =map.get(paramsSet.get(key));
						}
					}
					source.put(key, value);
				}
			}

		}
	}
}
