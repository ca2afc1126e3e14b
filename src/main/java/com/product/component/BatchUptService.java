/*
 * Each item is flattened to a JSONObject, and its non-key columns go into one Mongo Update.
 * template.update runs that Update against the document whose key equals the row's key, and the
 * returned counts are summed.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.AbstractEntityBean;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.TypeUtils;

import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * Updates a list of beans or rows by their keys: the given fields, else every column of the bean
 * class that the row holds.
 */
@Component
public class BatchUptService {

	public <X, T> int batchUpdate(FMybatisTemplate template, Class<X> beanClass, List<T> list, String collectionName, String keyfieldName) throws Exception {
		return batchUpdate(template, beanClass, null, list, collectionName, keyfieldName);
	}

	public <X, T> int batchUpdate(FMybatisTemplate template, Class<X> beanClass, Set<String> fields, List<T> list, String collectionName, String keyfieldName) throws Exception {
		int count = 0;
		for (T item : list) {
			JSONObject row = TypeUtils.toJSONObj(item, false);
			Update update = new Update();
			for (String name : row.keySet()) {
				// The key is never set, even when it is listed in fields: fields {name} over {id,
				// name, age} with key id sets only name.
				if (!name.equals(keyfieldName) && (fields == null ? !AbstractEntityBean.isTransientField(beanClass, name) : fields.contains(name))) {
					update.set(name, row.get(name));
				}
			}
			// There is one update call per item, so an empty list returns 0 without calling the
			// template.
			count += template.update(new Query(Criteria.where(keyfieldName).is(row.get(keyfieldName))), update, collectionName, 0);
		}
		return count;
	}
}
