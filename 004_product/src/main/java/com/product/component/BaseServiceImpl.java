package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.language.MessageSourceHelper;
import com.product.model.AbstractEntityBean;
import com.product.util.SpringContext;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * Base for services over bean type T. It converts JSON request values to the declared field types
 * and copies fields into Mongo Update objects. The last error and warning state belongs to the
 * instance, not to a single call.
 */
@SuppressWarnings("unchecked")
public abstract class BaseServiceImpl<T> {
	
	private String lastErrMessage = "";

	private String lastWarMessage = "";
	
	private int lastErrCode = 0;
	
	/**
	 * Resolved from the subclass's type argument; null when the subclass does not bind T to a
	 * concrete class.
	 */
	final Class<T> beanClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), BaseServiceImpl.class);

	protected Class<T> getBeanClass() {
		return beanClass;
	}

	/**
	 * Keys skipped by conversion: paging, sorting and field-selection parameters, and any key
	 * containing ':' after its first character.
	 */
	private boolean isSpecialParamKey(String key) {
		if (key.equalsIgnoreCase("fields")) {
			return true;
		}
		if (key.equalsIgnoreCase("page_no")) {
			return true;
		}
		if (key.equalsIgnoreCase("page_size")) {
			return true;
		}
		if (key.equalsIgnoreCase("order_field")) {
			return true;
		}
		if (key.equalsIgnoreCase("order_direction")) {
			return true;
		}
		if (key.indexOf(":") > 0) {
			return true;
		}

		return false;
	}

	public <X> X baseParseBeanObject(String text, Class<X> clazz, StringBuffer newParam,boolean needConvertKey) {
		JSONObject json = JSON.parseObject(text);
		return baseParseBeanObject(json, clazz, newParam,needConvertKey);
	}

	public <X> X baseParseBeanObject(JSONObject json, Class<X> clazz, StringBuffer newParam,boolean needConvertKey) {
		json = convertBeanJSON(json, clazz,needConvertKey);

		if (newParam != null) {
			newParam.append(json.toJSONString());
		}

		return (X) JSON.toJavaObject(json, clazz);
	}

	/**
	 * Converts values in place to the declared field types. A key "a.b" is converted against field
	 * a's type. With needConvertKey the value moves under "b" inside object "a" and "a.b" is
	 * removed; otherwise it stays under "a.b". Keys with two or more dots are left as they are.
	 */
	private JSONObject convertBeanJSON(JSONObject jsonparam, Class<?> cl,boolean needConvertKey) {
		try {
			Set<String> keys = jsonparam.keySet();
			// Adds and removes wait until the loop ends, because changing the map while iterating
			// its key set would throw ConcurrentModificationException.
			List<String> needRemove = new ArrayList<String>();
			List<Map<String, JSONObject>> needAddObjList = new ArrayList<Map<String, JSONObject>>();
			Object formatedValue,o;
			for (String key : keys) {
				if (isSpecialParamKey(key)) {
					continue;
				}

				if (key.contains(".")) {
					int pointIndex = key.indexOf(".");
					String parentKey = key.substring(0, pointIndex);
					String childKey = key.substring(pointIndex + 1);
					
					// 多级嵌套不支持
					if (key.substring(pointIndex + 1).contains(".")){
						continue;
					}

					Map<String, JSONObject> parentKeyMap = new HashMap<String,JSONObject>();
					// A parent name not declared on cl throws here, which ends the loop. The catch
					// then returns jsonparam with only the keys handled so far converted, and the
					// deferred adds and removes are not applied.
					Field parentKeyField = cl.getDeclaredField(parentKey);
					parentKeyField.setAccessible(true);
					Class<?> childClass = parentKeyField.getType();
					formatedValue = convertBeanField(jsonparam.get(key),childClass, childKey);
					JSONObject tempJSONObject = new JSONObject();
					tempJSONObject.put(childKey, formatedValue);
					if (needConvertKey){
						parentKeyMap.put(parentKey,tempJSONObject);
						needAddObjList.add(parentKeyMap);
						needRemove.add(key);
					}else {
						jsonparam.put(key,formatedValue);
					}
				} else {
					o = jsonparam.get(key);
					if (o != null) {
						Object oo = convertBeanField(o, cl, key);
						// Writes back only when conversion changed the value. Map values,
						// including JSONObject, are never replaced.
						if (!o.equals(oo) && !(o instanceof Map)) {
							jsonparam.put(key, oo);
						}
					}
				}
			}
			
			for (Map<String,JSONObject> parentKeyMap : needAddObjList){
				for (Map.Entry<String,JSONObject> entry:parentKeyMap.entrySet()) {
					String parentKey = entry.getKey();
					JSONObject childObject = entry.getValue();
					// An existing parent value is cast to JSONObject and has the child values
					// merged into it.
					if (jsonparam.get(parentKey) != null){
						Set<String> childKeys = childObject.keySet();
						for  (String childKey : childKeys){
							Object o1 = childObject.get(childKey);
							((JSONObject) (jsonparam.get(parentKey))).put(childKey,o1);
						}
					}else {
						jsonparam.put(parentKey,childObject);
					}
				}
			}
			
			for (String delkey:needRemove) {
				jsonparam.remove(delkey);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}

		return jsonparam;
	}

	private Object convertBeanField(Object obj, Class<?> cl, String key) {
		Field fld = AbstractEntityBean.fetchDeclaredField(cl, key);
		if (fld == null) {
			return obj;
		}
		
		if (!isSimpleType(obj)) {
			return obj;
		}
		
		Object o = obj;
		// Compares lowercase simple class names by prefix. For example,
		// "integer".startsWith("int") keeps an Integer for an int field, while a String for a long
		// field goes to onTypeConvert with "long".
		String type1 = o.getClass().getName().toLowerCase();
		if (type1.lastIndexOf(".") > 0) {
			type1 = type1.substring(type1.lastIndexOf(".") + 1);
		}
		String type2 = fld.getType().getName().toLowerCase();
		if (type2.lastIndexOf(".") > 0) {
			type2 = type2.substring(type2.lastIndexOf(".") + 1);
		}
		
		if (!type1.startsWith(type2)) {
			return onTypeConvert(o, type2);
		}
		
		return o;
	}

	private boolean isSimpleType(Object o) {
		if (o instanceof JSONObject) {
			return false;
		}
		
		if (o instanceof JSONArray) {
			return false;
		}
		
		return true;
	}
	
	public String getLastWarMessage() {
		return lastWarMessage;
	}

	public void setLastWarMessage(String lastWarMessage) {
		this.lastWarMessage = lastWarMessage;
	}

	public String getLastErrMessage() {
		return lastErrMessage;
	}

	public void setLastErrMessage(String lastErrMessage) {
		this.lastErrMessage =  lastErrMessage;
	}
	
	public void setLastErrMessage(String returncode, String formatmsg, Object... args){
		// Sets the code to -1; the one-argument setter leaves the code unchanged.
		setLastErrCode(-1);
		setLastErrMessage( MessageSourceHelper.getDefault().getMessage(returncode, formatmsg, null, args) );
	}

	public int getLastErrCode() {
		return lastErrCode;
	}
	
	public void setLastErrCode(int lastErrCode) {
		this.lastErrCode = lastErrCode;
	}

	public <X> X getBean(String beanname, Class<X> classzz) {
		return SpringContext.getBean(beanname, classzz);
	}

	
	protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName) {
		onAssistMap(update, dataMap, fieldName, false);
	}
	
	protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName, Boolean isOnInsert) {
		onAssistMap(update, dataMap, fieldName, false, isOnInsert);
	}
	
	protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName, boolean isUnset, Boolean isOnInsert) {
		onAssistMap(update, dataMap, fieldName, fieldName, isUnset,isOnInsert);
	}
	
	protected Object onFieldConvert(String fieldname, Object value) {
		if (value == null) {
			return null;
		}
		
		return convertBeanField(value, getBeanClass(), fieldname);
	}

	/**
	 * Matches on a substring of the lowercase type name. Null or "" becomes 0, false, or, for
	 * dates, the Integer 0. Any parse failure is swallowed and the value is returned as far as it
	 * got.
	 */
	protected Object onTypeConvert(Object value, String type) {
		try {
			if (type.contains("long")) {
				value = StringUtils.isEmpty(value) ? 0L : Long.parseLong(value.toString()) ;
			}else if (type.contains("int")) {
				value = StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value.toString()) ;
			}else if (type.contains("float")) {
				value = StringUtils.isEmpty(value) ? 0f : Float.parseFloat(value.toString()) ;
			}else if (type.contains("double")) {
				value = StringUtils.isEmpty(value) ? 0d : Double.parseDouble(value.toString()) ;
			}else if (type.contains("short")) {
				value = StringUtils.isEmpty(value) ? (short)0 : Short.parseShort(value.toString()) ;
			}
			
			if (type.contains("boolean")) {
				if ( !(value instanceof Boolean) ){
					if (StringUtils.isEmpty(value)) {
						value = false;
					} else {
						value = ("true".equalsIgnoreCase(value.toString()) || "Y".equalsIgnoreCase(value.toString()));
					}
				}
			}else if (type.contains("date")){
				if (StringUtils.isEmpty(value)) {
					value = 0;
				} else {
					String s = value.toString();
					// Text with '-' or '/' after the first character is parsed as a date string;
					// anything else is read as epoch milliseconds.
					if (s.indexOf("-") > 0 || s.indexOf("/") > 0) {
						// A form like yyyy-MM-ddTHH:mm:ssZ becomes 19 characters after stripping T
						// and Z. It then parses with the seconds pattern in the JVM default zone,
						// not UTC.
						if (s.endsWith("Z")) {
							s = s.replace("T", " ").replace("Z", "");
						}
						
						s = s.replace("/", "-");
						SimpleDateFormat format = null;
						// Length picks the pattern: up to 10 is date only, up to 19 adds seconds,
						// and longer adds milliseconds.
						if (s.length() <= 10) {
							 format =  new SimpleDateFormat ("yyyy-MM-dd");
						}else if (s.length() <= 19) {
							 format =  new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
						}else {
							format =  new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
						}
						
						value = format.parse(s); 
					}else {
						value = new Date(Long.parseLong(s));
					}
				}
			}else if (type.contains("string")) {
				value = String.valueOf(value);
			}
		}catch (Exception ex) {
		}
		
		return value;
	}
	
	protected void onAssistMap(Update update, Map<String, Object> dataMap, String getFieldName, String setFieldName, boolean isUnset, Boolean isOnInsert) {
		// Null or "" writes nothing unless isUnset, which removes the field instead.
		if (dataMap != null && dataMap.containsKey(getFieldName)) {
			Object fieldValue = dataMap.get(getFieldName);
			
			if(StringUtils.isEmpty(fieldValue)) {
				if (isUnset) {
					update.unset(setFieldName);
				}
			}else {
				if (isOnInsert) {
					// setOnInsert only takes effect when an upsert inserts a new document. The
					// value is converted against setFieldName, not getFieldName.
					update.setOnInsert(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
				}else {
					update.set(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
				}
			}
		}
		
	}
	
	protected void onAssistMap(JSONObject dataRow, Map<String, Object> dataMap, String getFieldName, String setFieldName) {
		if (dataMap != null && dataMap.containsKey(getFieldName)) {
			dataRow.put(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
		}
	}

	protected void onAssist(T bean, Update update, String fieldName) {
		onAssist(bean, update, fieldName, false);
	}

	protected void onAssist(T bean, Update update, String fieldName, Boolean isOnInsert) {
		onAssist(bean, update, fieldName, false, isOnInsert);
	}

	protected void onAssist(T bean, Update update, String fieldName, boolean isUnset, Boolean isOnInsert) {
		onAssist(bean, update, fieldName, fieldName, isUnset, isOnInsert);
	}

	protected void onAssist(T bean, Update update, String getFieldName, String setFieldName, boolean isUnset, Boolean isOnInsert) {
		if (bean instanceof Map){
			Map<String, Object> objectMap = (Map<String, Object>) bean;
			onAssistMap(update, objectMap,getFieldName,setFieldName,isUnset,isOnInsert);
		}else {
			// For a plain bean, "a.b" reads field b of the bean itself, while the update still
			// targets the full path. Values are written without type conversion.
			int pos = getFieldName.indexOf(".");
			if (pos >= 0) {
				getFieldName = getFieldName.substring(pos + 1);
			}

			Field field = AbstractEntityBean.fetchDeclaredField(bean.getClass(), getFieldName);
			if (field != null) {
				Object value = null;
				try {
					value = field.get(bean);
				}catch (IllegalAccessException e) {
					// An inaccessible field is treated as empty.
					value = null;
				}
				
				if (StringUtils.isEmpty(value)) {
					if (isUnset) {
						update.unset(setFieldName);
					}
				} else {
					if (isOnInsert) {
						update.setOnInsert(setFieldName, value);
					}else {
						update.set(setFieldName, value);
					}
				}
			}
		}
	}
	
}
