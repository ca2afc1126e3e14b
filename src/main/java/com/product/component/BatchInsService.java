/*
 * Each item is flattened to a JSONObject, given a key if it lacks one, filtered to its columns and
 * passed to template.insert, and the returned counts are summed. The three shorter overloads
 * forward to the six-argument one, passing null for fields where none is given and ignoring
 * batchRows.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.AbstractEntityBean;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.TypeUtils;
import com.product.util.UniqueID;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Inserts a list of beans or rows: the given fields, else every column of the bean class, with a
 * new key where the row has none, which is also set on the caller's bean or map. Each row is one
 * statement; batch_rows is kept for the callers.
 */
@Component
public class BatchInsService {

	public <X, T> int batchInsert(FMybatisTemplate template, Class<X> beanClass, String collectionName, List<T> list, String keyfieldName) throws Exception {
		return batchInsert(template, beanClass, null, list, collectionName, keyfieldName);
	}

	public <X, T> int batchInsert(FMybatisTemplate template, Class<X> beanClass, String collectionName, List<T> list, String keyfieldName, int batchRows) throws Exception {
		return batchInsert(template, beanClass, null, list, collectionName, keyfieldName);
	}

	public <X, T> int batchInsert(FMybatisTemplate template, Class<X> beanClass, Set<String> fields, List<T> list, String collectionName, String keyfieldName, int batchRows) throws Exception {
		return batchInsert(template, beanClass, fields, list, collectionName, keyfieldName);
	}

	@SuppressWarnings("unchecked")
	public <X, T> int batchInsert(FMybatisTemplate template, Class<X> beanClass, Set<String> fields, List<T> list, String collectionName, String keyfieldName) throws Exception {
		int count = 0;
		for (T item : list) {
			JSONObject source = TypeUtils.toJSONObj(item, false);
			// Only null or "" count as missing, so a key of 0 is kept.
			if (StringUtils.isEmpty(source.get(keyfieldName))) {
				long key = UniqueID.getUniqueID(true);
				source.put(keyfieldName, key);
				if (item instanceof Map) {
					((Map<String, Object>) item).put(keyfieldName, key);
				} else {
					BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(item);
					// A bean without a writable key property gets the key only in the inserted
					// row, not on the object itself.
					if (bean.isWritableProperty(keyfieldName)) {
						bean.setPropertyValue(keyfieldName, key);
					}
				}
			}
			JSONObject row = new JSONObject(true);
			for (String name : source.keySet()) {
				// The ternary binds first. Without fields, the key column passes only if it is a
				// column of the bean. With fields, the key always passes: fields {name} over {id,
				// name, age} with key id keeps id and name.
				if (fields == null ? !AbstractEntityBean.isTransientField(beanClass, name) : fields.contains(name) || name.equals(keyfieldName)) {
					row.put(name, source.get(name));
				}
			}
			count += template.insert(row, collectionName, 0);
		}
		// An empty list returns 0 without calling the template.
		return count;
	}
}
