/*
 * Refuses a write when another document of the annotation's collection already holds the same
 * unique-key values. The check runs for each UniqueKey whose flags include the current operation
 * or All, building one Mongo criteria per annotation and asking the subclass's template whether
 * any document matches.
 */
package com.product.annotation;

import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.shiji.core.util.I18nUtil;

import java.util.Arrays;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * The unique-key plugin of the Mongo components: as UniqueKeyImpl, on the collection of each
 * @UniqueKey of the bean.
 */
public abstract class UniqueKeyByMongoImpl<T extends MongoTemplate> extends BaseAnnotationService<UniqueKey> {

	protected abstract T getTemplate();

	public UniqueKeyByMongoImpl() {
		super(UniqueKey.class);
	}

	@Override
	public void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass) throws Exception {
		if (targetObject == null) {
			this.printStack(logger, "UniqueKeyByMongoImpl", "请求写入对象禁止为空");
			return;
		}
		for (UniqueKey uniqueKey : beanClass.getAnnotationsByType(UniqueKey.class)) {
			if (!Arrays.stream(uniqueKey.operationFlags()).anyMatch(flag -> flag == operFlag || flag == OperationFlag.All)) {
				continue;
			}
			Criteria criteria = new Criteria();
			boolean keyed = false;
			// When a primary key is named and has a value in the row, the row's own document is
			// excluded; for example, seqno 5 and code "A01" query {seqno: {$ne: 5}, code: "A01"}.
			Object primaryValue = StringUtils.isEmpty(uniqueKey.primaryKey()) ? null : onValueGet(targetObject, uniqueKey.primaryKey());
			if (!StringUtils.isEmpty(primaryValue)) {
				criteria.and(uniqueKey.primaryKey()).ne(primaryValue);
			}
			for (String key : uniqueKey.keys()) {
				Object value = onValueGet(targetObject, key);
				if (!StringUtils.isEmpty(value)) {
					criteria.and(key).is(value);
					keyed = true;
				}
			}
			// Empty key values add no condition, and when none is valued no lookup is made.
			if (keyed && getTemplate().exists(new Query(criteria), uniqueKey.table())) {
				// An empty message falls back to text 90002; otherwise its {field} placeholders
				// are filled from the row.
				if (StringUtils.isEmpty(uniqueKey.message())) {
					throw new Exception(I18nUtil.getMessage("90002"));
				}
				StringBuffer buffer = new StringBuffer();
				this.onMessageParse(buffer, uniqueKey.message(), targetObject);
				throw new Exception(buffer.toString());
			}
		}
	}
}
