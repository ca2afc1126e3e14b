/*
 * Converts a JSON parameter object into Spring Data MongoDB Criteria and folds them into a Query.
 * onConvert walks the keys and hands each kept key to onParseParams. onParseParams merges
 * "$or"/"or" keys into one orOperator and sends every other key to baseBuildCriteria.
 * baseBuildCriteriaList chooses the criteria by value type: empty, string, JSON array, ArrayList,
 * Java array, operator object, or anything else. baseCreateQuery then joins the whole list under
 * one criteria before adding it to the query.
 */
package com.product.component.params;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.model.AbstractEntityBean;
import com.product.service.QueryConvertHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class OriginalQueryConvert implements QueryConvertHandler {
	
	
	@Override
	public List<Criteria> onConvert(JSONObject paramsObject, Map<String, Integer> keyMap, Class<?> beanClass) {
		// Keys present in keyMap are skipped, as are keys naming transient fields of beanClass.
		// The "$or"/"or" keys bypass the transient check, since they name no field.
		Set<String> keySet = paramsObject.keySet();
		List<Criteria> criteriaList = new ArrayList<Criteria>();
		for (String keyName : keySet) {
			if (keyMap.containsKey(keyName))
				continue;
			if (!("$or".equalsIgnoreCase(keyName) || "or".equalsIgnoreCase(keyName)))
				if (AbstractEntityBean.isTransientField(beanClass, keyName))
					continue;
			Object keyValue = paramsObject.get(keyName);
			// onParseParams appends to the list it is given and returns that same list.
			criteriaList = onParseParams(criteriaList, keyName, keyValue);
		}
		return criteriaList;
	}
	

	@Override
	public Query baseCreateQuery(Query query, List<Criteria> criteriaList) {
		// An empty list leaves the query unchanged.
		if (criteriaList.size() > 0) {
			Boolean flag = true;
			if (!flag) {
				for (int i = 0; i < criteriaList.size(); i++)
					query.addCriteria(criteriaList.get(i));
			} else {
				Criteria c = null;
				int firstCriteriaIdx = -1;
				// Looks for the first criteria whose object has no "$and" key, stopping at the
				// last index. For [A{$and}, B, C] it stops at index 1, so c = B.
				do {
					firstCriteriaIdx ++;
					c = criteriaList.get(firstCriteriaIdx);
					System.out.println(c.getCriteriaObject().toString());
				} while( c.getCriteriaObject().containsKey("$and") && firstCriteriaIdx < criteriaList.size() -1);
				
				// When every criteria already holds an $and, they are all joined under a new one,
				// since a criteria takes only one $and.
				if(criteriaList.size() > 1 && c.getCriteriaObject().containsKey("$and")){
					c = new Criteria().andOperator(criteriaList.toArray(new Criteria[0]));
				} else if(criteriaList.size() > 1){
					// The chosen criteria absorbs all the others through its own andOperator;
					// continuing the example, B.andOperator(A, C) becomes the single query
					// criteria. A one-element list is added as is.
					Criteria[] cc = new Criteria[criteriaList.size()-1];
					int j = 0;
					for (int i = 0; i < criteriaList.size(); i++) {
						if (i == firstCriteriaIdx)
							continue;
						cc[j] = criteriaList.get(i);
						j++;
					}
					c.andOperator(cc);
					System.out.println(c.getCriteriaObject().toString());
				}
				query.addCriteria(c);
			}
		}
		return query;
	}

    /**
     * 方法描述：解析所有相关的 查询条件 进行 查询条件参数 进行自定义设置  自定义解析规则
     * <p>参数说明：$or时参数格式为： {"$or":{"aobjectid":"300001203","eobjectid":"300001203"} }</p>
     * <p>或： {"$or":[ { "sheetid":"005790-00-00013" }, { "accperiod" : "2019-06" }  ]}</p>
     * <p>或：{"or": {"pobjectid":"x","xobjectid":"dhs"}}</p>
     * <p>公式参数格式为：参数名 { 运算符：数字，参数名 { 运算符：数字}}</p><p>运算符号有：
     * $in或in，$nin或notin，$all或all，$exists，$is或==，$ne或<>，
     * like，$gt或>，$gte或>=，$lt或<，$lte或<=</p><p>in、nin、all例子：{"pobjectid" : { "in":"1","2","3" }}</p>
     * <p>$exists：{"field" : { "$exists": false }}</p><p>$is：{"field" : { "$is":날짜 }}</p>
     * <p>$ne：{ "name":{ "$ne":"STAR"} }</p><p>like：{ "username":{ "like":"admin"} }</p>
     * <p>普通参数例子：{"pobjectid":"30000000003x","sheetid":"005790-00-00009"}</p>
     * @param criteriaList    参数列表
     * @param keyName    		参数key
     * @param keyValue    keyName对应的参数value
     * @return
     */
    protected List<Criteria> onParseParams(List<Criteria> criteriaList, String keyName, Object keyValue) {
        List<Criteria> clst = new ArrayList<Criteria>();

        // Matched case-insensitively, so "OR" and "$Or" are also treated as alternatives.
        if("$or".equalsIgnoreCase(keyName) || "or".equalsIgnoreCase(keyName))
        {
            if(keyValue instanceof JSONObject){
                JSONObject jo = (JSONObject)keyValue;
                Set<String> ks = jo.keySet();
                for(String k: ks) {
                    Criteria c = baseBuildCriteria(k, jo.get(k));
                    if(c != null)
                        clst.add(c);
                }
            } else if(keyValue instanceof JSONArray){
                JSONArray ja = (JSONArray)keyValue;
                for(int i=0;i<ja.size();i++) {
                    // Array elements that are not JSON objects are ignored. Every key of an
                    // element becomes its own branch of the or, so [{"a":1,"b":2}] yields a=1 OR
                    // b=2, not (a AND b).
                    Object oo = ja.get(i);
                    if(oo instanceof JSONObject){
                        JSONObject jo = (JSONObject)oo;
                        Set<String> ks = jo.keySet();
                        for(String k: ks) {
                            Criteria c = baseBuildCriteria(k, jo.get(k));
                            if(c != null)
                                clst.add(c);
                        }
                    }
                }
            }

            // If no branch builds, no criteria is added, so an empty "$or" imposes no condition.
            if(clst.size() > 0) {
                Criteria[] c = new Criteria[clst.size()];
                criteriaList.add(new Criteria().orOperator(clst.toArray(c)));
            }
        } else {
            Criteria c = this.baseBuildCriteria(keyName, keyValue);
            if(c != null)
                criteriaList.add(c);
        }

        // Mutates and returns the caller's list.
        return criteriaList;
    }

    /** 
     * 方法描述：baseBuildCriteriaList 的简单执行方法定义
     * <p>方法描述：</p>
     * @param key 
     * @param o
     * @return
     */
    public Criteria baseBuildCriteria(String key, Object o) {
    	// Several criteria for one key are anded. For {"qty":{"$gte":1,"$lt":5}}, two criteria
    	// come back and are combined as qty>=1 AND qty<5. A null or empty result returns null,
    	// which callers drop.
    	List<Criteria> response = this.baseBuildCriteriaList(key, o);
    	if(response == null){
    		return null;
    	} else if (response.size() > 1) {
    		Criteria[] c = new Criteria[response.size()];
    		return new Criteria().andOperator(response.toArray(c));
    	} else if (response.size() == 1) {
    		return response.get(0);
    	} else{
    		return null;
    	}
    }
    
    
    /**
     * 方法描述：解析所有相关的 查询条件 进行 查询条件参数 进行自定义设置  自定义解析规则
     * <p>参数说明：$or时参数格式为： {"$or":{"aobjectid":"300001203","eobjectid":"300001203"} }</p>
     * <p>或： {"$or":[ { "sheetid":"005790-00-00013" }, { "accperiod" : "2019-06" }  ]}</p>
     * <p>或：{"or": {"pobjectid":"x","xobjectid":"dhs"}}</p>
     * <p>公式参数格式为：参数名 { 运算符：数字，参数名 { 运算符：数字}}</p><p>运算符号有：
     * $in或in，$nin或notin，$all或all，$exists，$is或==，$ne或<>，
     * like，$gt或>，$gte或>=，$lt或<，$lte或<=</p><p>in、nin、all例子：{"pobjectid" : { "in":"1","2","3" }}</p>
     * <p>$exists：{"field" : { "$exists": false }}</p><p>$is：{"field" : { "$is": 날짜 }}</p>
     * <p>$ne：{ "name":{ "$ne":"STAR"} }</p><p>like：{ "username":{ "like":"admin"} }</p>
     * <p>普通参数例子：{"pobjectid":"30000000003x","sheetid":"005790-00-00009"}</p>
     * @param keyName    参数key
     * @param keyValue    keyName对应的参数value
     * @return
     */
    protected List<Criteria> onParseParamsor(String keyName, Object keyValue) {
        // Same "$or" parsing as onParseParams, but it builds a fresh list, and any non-or key
        // yields an empty list.
        List<Criteria> criteriaList = new ArrayList<Criteria>();
        List<Criteria> clst = new ArrayList<Criteria>();
        
        if("$or".equalsIgnoreCase(keyName) || "or".equalsIgnoreCase(keyName)) {
        	if(keyValue instanceof JSONObject){
                JSONObject jo = (JSONObject)keyValue;
                Set<String> ks = jo.keySet();
                for(String k: ks) {
                	Criteria c = this.baseBuildCriteria(k, jo.get(k));
                	if(c != null)
                		clst.add(c);
                }
            } else if(keyValue instanceof JSONArray){
            	JSONArray ja = (JSONArray)keyValue;
                for(int i=0;i<ja.size();i++) {
                	Object oo = ja.get(i);
                	if(oo instanceof JSONObject){
                		JSONObject jo = (JSONObject)oo;
                		Set<String> ks = jo.keySet();
		                for(String k: ks) {
		                	Criteria c = this.baseBuildCriteria(k, jo.get(k));
		                	if(c != null)
		                		clst.add(c);
                		}
                	}
                }
            }
            
            if(clst.size() > 0) {
            	Criteria[] c = new Criteria[clst.size()];
            	criteriaList.add(new Criteria().orOperator(clst.toArray(c)));
            }
            
        }
        return criteriaList;
    }
    
    
    /**
     * 方法描述：构建查询条件列表
     * <p>参数说明：key,对应查询条件值o</p>
     * <p>构建查询条件列表如果需要更加通用，需要更进一步讨论</p>
     * <p>如果o为空，返回 key 不存在 or key = ""</p>
     * <p>如果o为String 且非成员类型，返回 key = o</p>
     * <p>如果o为String 且为成员类型如：-1,1,3。对应解析生成  key in (-1,1,3)</p>
     * <p>如果o为JSONArray类型,对应生成 key in (o的JSON元素)</p>
     * <p>如果o为ja数组类型,对应生成 key in (o的数组元素)</p>
     * @param key 参数key
     * @param o 参数对应value
     * @return
     */
    public List<Criteria> baseBuildCriteriaList(String key,Object o){

    	List<Criteria> response = new ArrayList<Criteria>();
		// A null value or "" matches documents where the field is missing or equals "".
		if(StringUtils.isEmpty(o)){
			Criteria c =  new Criteria().orOperator(Criteria.where(key).exists(false),
					Criteria.where(key).is(""));
			response.add(c);
			return response;
		} else if(o instanceof String && !StringUtils.isEmpty(o)){
			// Keys ending in "code" or "status" are compared whole. Any other key splits its
			// string on commas, so sheetid "1,2" becomes in("1","2"), and a value without commas
			// becomes an is match.
			if(isExactMatchKey(key)) {
				String[] ss = ((String)o).split(",");
				if(ss.length > 1) {
					Criteria c = Criteria.where(key).in((Object[])ss);
					response.add(c);
				} else {
					Criteria c = Criteria.where(key).is(ss[0]);
					response.add(c);
				}
				return response;
			}
			else {
				// The value is trimmed, so " 01 " matches "01".
				Criteria c = Criteria.where(key).is(String.valueOf(o).trim());
				response.add(c);
				return response;
			}
		} else if(o instanceof JSONArray){
			JSONArray ja = (JSONArray)o;
			Object[] oos = new Object[ja.size()];
			for(int i=0;i<ja.size();i++) {
				Object oo = ja.get(i);
				oos[i] = oo;
			}
			Criteria c = Criteria.where(key).in(oos);
			response.add(c);
			return response;
		} else if(o instanceof ArrayList){
			ArrayList al = (ArrayList)o;
			Object[] oos = new Object[al.size()];
			for(int i=0;i<al.size();i++) {
				Object oo = al.get(i);
				oos[i] = oo;
			}
			Criteria c = Criteria.where(key).in(oos);
			response.add(c);
			return response;
		} else if (o.getClass().isArray()){
			// The Java array is serialized and re-parsed with fastjson, so an int[] {1,2} becomes
			// in(1,2).
			JSONArray array = JSONArray.parseArray(JSONObject.toJSONString(o));
			Object[] oos = new Object[array.size()];
			for(int i =0 ; i < array.size(); i++){
				Object oo = array.get(i);
				oos[i] = oo;
			}
			Criteria c = Criteria.where(key).in(oos);
			response.add(c);
			return response;
		} else if( o instanceof JSONObject || o instanceof Map){
			if(o instanceof Map) {
				o = JSONObject.toJSON(o);
			}
			List<Criteria> criteria = new ArrayList<Criteria>();
			Set<String> sets = ((JSONObject)o).keySet();
			for(String s: sets) {
				Object oo = ((JSONObject)o).get(s);
				// Operator names are matched case-insensitively and may be given with or without
				// "$". Unrecognised operator keys are ignored silently.
				if("$in".equalsIgnoreCase(s) || "in".equalsIgnoreCase(s) || "$nin".equalsIgnoreCase(s) || "notin".equalsIgnoreCase(s) || 
						"$all".equalsIgnoreCase(s) || "all".equalsIgnoreCase(s)) {
					Object[] oos = null;
					if(oo instanceof JSONArray){
						JSONArray ja = (JSONArray)oo;
						oos = new Object[ja.size()];
						for(int i=0;i<ja.size();i++) {
							Object obj = ja.get(i);
							oos[i] = obj;
						}
					} else {
						// A non-array operand is split on commas, so "in":"1,2,3" gives three
						// string values.
						oos = oo.toString().split(",");
					}
					if("$in".equalsIgnoreCase(s) || "in".equalsIgnoreCase(s)) {
						criteria.add(Criteria.where(key).in(oos));
					} else if("$nin".equalsIgnoreCase(s) || "notin".equalsIgnoreCase(s)) {
						criteria.add(Criteria.where(key).nin(oos));
					} else {
						criteria.add(Criteria.where(key).all(oos));
					}
				} else if("$exists".equalsIgnoreCase(s)) {
					// The boolean is read from the operator's own value through fastjson's
					// conversion, so a missing or null value reads as false.
					boolean exists = ((JSONObject)o).getBooleanValue(s);
					criteria.add(Criteria.where(key).exists(exists));
				} else if("$is".equalsIgnoreCase(s) || "==".equalsIgnoreCase(s) || "=".equalsIgnoreCase(s)) {
					criteria.add(Criteria.where(key).is(oo));
				} else if("$ne".equalsIgnoreCase(s) || "<>".equalsIgnoreCase(s) || "!=".equalsIgnoreCase(s)) {
					// The "$null" text takes a separate branch that calls not() instead of
					// building ne().
					if("$null".equalsIgnoreCase(oo.toString()))
						criteria.add(Criteria.where(key).not());
					else
						criteria.add(Criteria.where(key).ne(oo));
				} else if("like".equalsIgnoreCase(s)) {
					// The operand is used as a regex pattern, with "%" appended when it contains
					// none.
					if(String.valueOf(oo).indexOf("%") < 0)
						criteria.add(Criteria.where(key).regex(oo+"%"));
					else
						criteria.add(Criteria.where(key).regex(String.valueOf(oo)));
				} else if("$gt".equalsIgnoreCase(s) || ">".equalsIgnoreCase(s)) {
					criteria.add(Criteria.where(key).gt(oo));
				} else if("$gte".equalsIgnoreCase(s) || ">=".equalsIgnoreCase(s)) {
					criteria.add(Criteria.where(key).gte(oo));
				} else if("$lt".equalsIgnoreCase(s) || "<".equalsIgnoreCase(s)) {
					criteria.add(Criteria.where(key).lt(oo));
				} else if("$lte".equalsIgnoreCase(s) || "<=".equalsIgnoreCase(s)) {
					criteria.add(Criteria.where(key).lte(oo));
				}
			}
            // When no operator was recognised, the empty response list is returned, and
            // baseBuildCriteria turns it into null.
            if(criteria.size() > 0)
            	return criteria;
		} else {
			// Numbers, booleans, dates and other scalars become an exact is match.
			Criteria c = Criteria.where(key).is(o);
			response.add(c);
			return response;
		}
		return response;
    }
    
    
    
    /**
     * 方法描述：判断该key属性是否为完全匹配属性，true需要完全匹配，false不需要完全匹配
     * <p>参数说明：不支持，做为辅助方法</p>
     * @param key        属性key值
     * @return
     */
    private boolean isExactMatchKey(String key){
    	// Decides only by suffix, so "usercode" and "billstatus" return false and their values are
    	// not comma-split.
    	if (key.endsWith("code"))
    		return false;
    	else if (key.endsWith("status"))
    		return false;
    	else			
    		return true;
    }

}
