/*
 * Base for services of entity type T. It resolves T from the subclass's generic declaration and
 * turns request JSON into beans, coercing scalar values to the declared field types on the way. It
 * also fills Spring Data MongoDB Update objects from request maps or beans. convertBeanJSON drives
 * the JSON path: it skips control keys such as paging and fields, and splits one-level dotted keys
 * into nested objects. It converts scalars through convertBeanField, which compares short type
 * names and hands mismatches to onTypeConvert. The onAssist and onAssistMap overloads all narrow
 * down to six-argument methods that set, setOnInsert or unset a single field depending on whether
 * its value is empty.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
import java.util.TimeZone;

import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

@SuppressWarnings("unchecked")
public abstract class BaseServiceImpl<T> {

	/**
	 * Resolved against the runtime subclass. For example, a subclass declared as extending
	 * BaseServiceImpl<Shop> yields Shop.
	 */
	protected final Class<T> beanClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), BaseServiceImpl.class);

	protected Class<T> getBeanClass() {
		return beanClass;
	}

	/**
	 * The requested fields that are columns of the bean; the others go into invalid.
	 */
	protected String[] checkFields(String[] fields, Set<String> invalid) {
		List<String> valid = new ArrayList<String>();
		for (String field : fields) {
			// The name is trimmed only for the test. The untrimmed name is what goes into either
			// list.
			if (AbstractEntityBean.isTransientField(getBeanClass(), field.trim())) {
				invalid.add(field);
			} else {
				valid.add(field);
			}
		}
		return valid.toArray(new String[0]);
	}

	/**
	 * 判断是否是特殊参数
	 * 
	 * @param key
	 * @return
	 */
	private boolean isSpecialParamKey(String key) {
		if (key.equalsIgnoreCase("fields")) {// 指定输出字段
			return true;
		} else if (key.equalsIgnoreCase("page_no")) {// 指定搜索页码
			return true;
		} else if (key.equalsIgnoreCase("page_size")) {// 搜索页码大小
			return true;
		} else if (key.equalsIgnoreCase("order_field")) {// 排序字段
			return true;
		} else if (key.equalsIgnoreCase("order_direction")) {// 排序方向
			return true;
		} else if (key.indexOf(":") > 0) {// 特殊格式，例如array:
			return true;
		}
		return false;
	}

	/**
	 * 根据传进来JSON文本转换成实体bean Class
	 * 
	 * @param text
	 *            源数据文本
	 * @param clazz
	 *            实体BeanClass
	 * @param newParam
	 *            返回新构造后的参数值
	 * @param needConvertKey
	 *            是否需要转换Key
	 * @return X 指定泛型的实体bean
	 */
	public <X> X baseParseBeanObject(String text, Class<X> clazz, StringBuffer newParam, boolean needConvertKey) {
		JSONObject json = JSON.parseObject(text);
		return baseParseBeanObject(json, clazz, newParam, needConvertKey);
	}

	/**
	 * 根据传进来JSONObject转换成实体bean Class
	 * 
	 * @param json
	 *            来源数据JSONObject
	 * @param clazz
	 *            实体BeanClass
	 * @param newParam
	 *            返回新构造后的参数值
	 * @param needConvertKey
	 *            是否需要转换Key
	 * @return X 指定泛型的实体bean
	 */
	public <X> X baseParseBeanObject(JSONObject json, Class<X> clazz, StringBuffer newParam, boolean needConvertKey) {
		// The same JSONObject is modified in place and then read both for newParam and for bean
		// binding.
		json = convertBeanJSON(json, clazz, needConvertKey);
		if (newParam != null) {
			newParam.append(json.toJSONString());
		}
		return JSON.toJavaObject(json, clazz);
	}

	/**
	 * 将实体bean的字段进行重组,针对{a.b:11}类型转换
	 * 
	 * @param jsonparam
	 *            原JSONObject
	 * @param cl
	 *            原JSONObject相关联的实体bean
	 * @param needConvertKey
	 *            true-需要转换，false-不需要转换
	 * @return
	 */
	private JSONObject convertBeanJSON(JSONObject jsonparam, Class<?> cl, boolean needConvertKey) {
		try {
			Set<String> keys = jsonparam.keySet();
			List<String> needRemove = new ArrayList<String>();
			List<Map<String, JSONObject>> needAddObjList = new ArrayList<Map<String, JSONObject>>();
			for (String key : keys) {
				if (isSpecialParamKey(key)) {
					continue;
				}
				// For example, "shop.code":"7" with needConvertKey is removed and merged in as
				// "shop":{"code":...}. Without needConvertKey the dotted key stays and only its
				// value is converted.
				if (key.contains(".")) {
					int pointIndex = key.indexOf(".");
					String parentKey = key.substring(0, pointIndex);
					String childKey = key.substring(pointIndex + 1);
					// Keys with two or more dots, such as "a.b.c", are left untouched.
					if (key.substring(pointIndex + 1).contains(".")) {
						continue;
					}
					Map<String, JSONObject> parentKeyMap = new HashMap<String, JSONObject>();
					// parentKey is a field of cl or of a superclass. A key whose parent is no
					// field is left as it is, and the remaining keys go on.
					Field parentKeyField = AbstractEntityBean.fetchDeclaredField(cl, parentKey);
					if (parentKeyField == null) {
						continue;
					}
					parentKeyField.setAccessible(true);

					Class<?> childClass = parentKeyField.getType();
					// The child value is converted against the parent field's declared type.
					// Conversion therefore happens only when childKey is a field of that type.
					Object formatedValue = convertBeanField(jsonparam.get(key), childClass, childKey);
					JSONObject tempJSONObject = new JSONObject();
					tempJSONObject.put(childKey, formatedValue);

					// Removals and new parent objects are deferred until after the loop because
					// keySet is a live view of the JSON map. The in-place puts during the loop
					// only replace values of existing keys.
					if (needConvertKey) {
						parentKeyMap.put(parentKey, tempJSONObject);
						needAddObjList.add(parentKeyMap);
						needRemove.add(key);
					} else {
						jsonparam.put(key, formatedValue);
					}
				} else {
					Object o = jsonparam.get(key);
					if (o != null) {
						Object oo = convertBeanField(o, cl, key);
						// Top-level values are replaced only when conversion changed them and they
						// are not maps. Nested objects and arrays come back from convertBeanField
						// unchanged anyway.
						if (!o.equals(oo) && !(o instanceof Map)) {
							jsonparam.put(key, oo);
						}
					}
				}
			}

			for (Map<String, JSONObject> parentKeyMap : needAddObjList) {
				for (Map.Entry<String, JSONObject> entry : parentKeyMap.entrySet()) {
					String parentKey = entry.getKey();
					JSONObject childObject = entry.getValue();
					// Child keys are merged into an existing parent object. A later entry
					// overwrites an earlier one for the same child key. A parent value that is no
					// object is replaced.
					if (jsonparam.get(parentKey) instanceof JSONObject) {
						Set<String> childKeys = childObject.keySet();
						for (String childKey : childKeys) {
							Object o = childObject.get(childKey);
							((JSONObject) jsonparam.get(parentKey)).put(childKey, o);
						}
					} else {
						jsonparam.put(parentKey, childObject);
					}
				}
			}

			for (String delkey : needRemove) {
				jsonparam.remove(delkey);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonparam;
	}

	/**
	 * Returns the value unchanged when key is no field of cl or the value is a JSON object or
	 * array. Otherwise it compares lowercased simple type names by prefix.
	 */
	private Object convertBeanField(Object obj, Class<?> cl, String key) {
		Field fld = AbstractEntityBean.fetchDeclaredField(cl, key);
		if (fld == null) {
			return obj;
		}
		if (!this.isSimpleType(obj)) {
			return obj;
		}
		Object o = obj;
		String valueType = o.getClass().getName().toLowerCase();
		if (valueType.lastIndexOf(".") > 0) {
			valueType = valueType.substring(valueType.lastIndexOf(".") + 1);
		}
		String fieldType = fld.getType().getName().toLowerCase();
		if (fieldType.lastIndexOf(".") > 0) {
			fieldType = fieldType.substring(fieldType.lastIndexOf(".") + 1);
		}
		// For example, an Integer value ("integer") for an int field ("int") matches and is kept.
		// A String "123" for a long field does not match, so onTypeConvert gives 123L. A Long for
		// a Date field is converted with "date" into a Date from epoch milliseconds.
		if (!valueType.startsWith(fieldType)) {
			return this.onTypeConvert(o, fieldType);
		}
		return o;
	}

	// 判断传入对象是否属于简单类型
	private boolean isSimpleType(Object o) {
		if (o instanceof JSONObject) {
			return false;
		} else if (o instanceof JSONArray) {
			return false;
		}
		return true;
	}

	/**
	 * 获取spring容器中后台类
	 * 
	 * @param beanname
	 * @param classzz
	 * @return
	 */
	public <X> X getBean(String beanname, Class<X> classzz) {
		return SpringContext.getBean(beanname, classzz);
	}

	// *******************************************************************************************************************************************************
	// *******************************************************************************************************************************************************
	// ****************************************************以下方法均针对于Map类型数据*********************************************************************
	// *******************************************************************************************************************************************************
	// *******************************************************************************************************************************************************
	protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName) {
		this.onAssistMap(update, dataMap, fieldName, false);
	}

	protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName, Boolean isOnInsert) {
		this.onAssistMap(update, dataMap, fieldName, false, isOnInsert);
	}

	protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName, boolean isUnset, Boolean isOnInsert) {
		this.onAssistMap(update, dataMap, fieldName, fieldName, isUnset, isOnInsert);
	}

	/**
	 * Null stays null. Other values are converted against the field of T that has this name.
	 */
	protected Object onFieldConvert(String fieldname, Object value) {
		if (value == null)
			return null;
		return this.convertBeanField(value, this.getBeanClass(), fieldname);
	}

	/**
	 * The type is matched by substring, numeric types first, so "integer" also takes the int
	 * branch. An empty value becomes that type's zero. When parsing fails, the exception is
	 * swallowed and the value is returned as it stood; for numbers that is the original, e.g.
	 * "abc" for long stays "abc".
	 */
	protected Object onTypeConvert(Object value, String type) {
		try {
			if (type.contains("long")) {
				value = StringUtils.isEmpty(value) ? 0L : Long.parseLong(value.toString());
			} else if (type.contains("int")) {
				value = StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value.toString());
			} else if (type.contains("float")) {
				value = StringUtils.isEmpty(value) ? 0.0f : Float.parseFloat(value.toString());
			} else if (type.contains("double")) {
				value = StringUtils.isEmpty(value) ? 0.0d : Double.parseDouble(value.toString());
			} else if (type.contains("short")) {
				value = StringUtils.isEmpty(value) ? (short) 0 : Short.parseShort(value.toString());
			}
			if (type.contains("boolean")) {
				if (!(value instanceof Boolean)) {
					if (StringUtils.isEmpty(value)) {
						value = false;
					} else {
						value = ("true".equalsIgnoreCase(value.toString()) || "Y".equalsIgnoreCase(value.toString()));
					}
				}
			} else if (type.contains("date")) {
				if (StringUtils.isEmpty(value)) {
					// An empty date becomes the Integer 0, not a Date.
					value = 0;
				} else {
					String s = value.toString();
					// Text with no "-" or "/" after its first character is read as epoch
					// milliseconds, so "-5" is parsed as a number.
					if (s.indexOf("-") <= 0 && s.indexOf("/") <= 0) {
						value = new Date(Long.parseLong(s));
					} else {
						// A trailing Z is removed along with the T, and the text is then parsed in
						// UTC; any other text in the JVM default time zone.
						boolean utc = s.endsWith("Z");
						if (utc) {
							s = s.replace("T", " ").replace("Z", "");
						}
						s = s.replace("/", "-");
						SimpleDateFormat format = null;
						// The pattern is chosen by length after normalization: up to 10 characters
						// date only, up to 19 with seconds, longer with milliseconds.
						if (s.length() <= 10) {
							format = new SimpleDateFormat("yyyy-MM-dd");
						} else if (s.length() <= 19) {
							format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						} else {
							format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						}
						if (utc) {
							format.setTimeZone(TimeZone.getTimeZone("UTC"));
						}
						value = format.parse(s);
					}
				}
			} else if (type.contains("string")) {
				// Any value reaching here, including an empty one, becomes its string form; null
				// becomes "null".
				value = String.valueOf(value);
			}
			return value;
		} catch (Exception e) {
			return value;
		}
	}

	// 判断请求map数据中是否有该字段
	protected void onAssistMap(Update update, Map<String, Object> dataMap, String getFieldName, String setFieldName, boolean isUnset, Boolean isOnInsert) {
		// An absent key changes nothing. A null or empty value is unset only when isUnset is true.
		// Otherwise the value is converted against setFieldName, not getFieldName, and written.
		// isOnInsert is unboxed, so it must not be null.
		if (dataMap != null && dataMap.containsKey(getFieldName)) {
			Object fieldValue = dataMap.get(getFieldName);
			if (StringUtils.isEmpty(fieldValue)) {
				if (isUnset)
					update.unset(setFieldName);
			} else {
				if (isOnInsert) {
					update.setOnInsert(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
				} else {
					update.set(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
				}
			}
		}
	}

	/**
	 * Unlike the Update variant, this writes even null or empty values, converted against
	 * setFieldName.
	 */
	protected void onAssistMap(JSONObject dataRow, Map<String, Object> dataMap, String getFieldName, String setFieldName) {
		if (dataMap != null && dataMap.containsKey(getFieldName)) {
			dataRow.put(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
		}
	}

	// *******************************************************************************************************************************************************
	// *******************************************************************************************************************************************************
	// ****************************************************以下方法均针对于实体bean字段*************************************************************
	// *******************************************************************************************************************************************************
	// *******************************************************************************************************************************************************
	// 判断请求实体bean中是否有该字段
	protected void onAssist(T bean, Update update, String fieldName) {
		this.onAssist(bean, update, fieldName, false);
	}

	protected void onAssist(T bean, Update update, String fieldName, Boolean isOnInsert) {
		this.onAssist(bean, update, fieldName, false, isOnInsert);
	}

	protected void onAssist(T bean, Update update, String fieldName, boolean isUnset, Boolean isOnInsert) {
		this.onAssist(bean, update, fieldName, fieldName, isUnset, isOnInsert);
	}

	protected void onAssist(T bean, Update update, String getFieldName, String setFieldName, boolean isUnset, Boolean isOnInsert) {
		// Map beans take the map path, including its type conversion.
		if (bean instanceof java.util.Map) {
			Map<String, Object> objectMap = (Map<String, Object>) bean;
			this.onAssistMap(update, objectMap, getFieldName, setFieldName, isUnset, isOnInsert);
			return;
		}
		// Only the part after the first dot is looked up on the bean itself, e.g. "shop.code"
		// reads field code. The update is still written under setFieldName.
		int pos = getFieldName.indexOf(".");
		if (pos >= 0) {
			getFieldName = getFieldName.substring(pos + 1);
		}
		Field field = AbstractEntityBean.fetchDeclaredField(bean.getClass(), getFieldName);
		if (field != null) {
			Object value = null;
			try {
				value = field.get(bean);
			} catch (IllegalAccessException e) {
				// An inaccessible field counts as empty, so it is either unset or skipped.
				value = null;
			}
			if (StringUtils.isEmpty(value)) {
				if (isUnset)
					update.unset(setFieldName);
			} else {
				// Bean values are written as read, without the type conversion the map path
				// applies.
				if (isOnInsert) {
					update.setOnInsert(setFieldName, value);
				} else {
					update.set(setFieldName, value);
				}
			}
		}
	}
}
