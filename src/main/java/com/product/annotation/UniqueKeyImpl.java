/*
 * Enforces uniqueness rules that UniqueKey annotations declare on a bean class. For each
 * annotation whose operation flags match the current operation, it builds a MongoDB Criteria from
 * the target object's key values and asks the subclass's template for one matching row in the
 * annotated table. A returned row counts as a duplicate and ends the call with an exception
 * carrying the annotation's message. The public onAction chooses between the repeated container
 * annotation and a single annotation, and subclasses supply the template through getTemplate.
 */
package com.product.annotation;

import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.storage.template.FMybatisTemplate;
import com.shiji.core.util.I18nUtil;

import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public abstract class UniqueKeyImpl<T extends FMybatisTemplate> extends BaseAnnotationService<UniqueKey> {
	
	/**
	 * Subclasses supply the template for the lookup. It is fetched only when at least one key
	 * value is present.
	 */
	protected abstract T getTemplate();
	
	public UniqueKeyImpl(){
		super(UniqueKey.class);
	}
	
	/**
	 * Checks one annotation. It returns normally when the rule does not apply or no matching row
	 * exists, and throws on a duplicate.
	 */
	private void onAction(Object targetObject,UniqueKey uniqueKey,OperationFlag operFlag) throws Exception{
		String tagTable = uniqueKey.table();
		String[] tagKeys = uniqueKey.keys();
		String tagMessage = uniqueKey.message();
		String primaryKey = uniqueKey.primaryKey();
		OperationFlag[] tagFlags = uniqueKey.operationFlags();
		boolean actionFlag = false;
		// The rule applies when any listed flag equals the current operation or is All. An empty
		// operationFlags array turns the check off.
		for(OperationFlag flag : tagFlags){
			if(operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
				actionFlag = true;
				break;
			}
		}
		if(!actionFlag) return ;
		Criteria criteria = null;
		boolean keyed = false;
		// A non-empty primary key value excludes the object's own stored row from the match. For
		// example, primaryKey "id" = 5 and keys {"code"} = "A" gives id != 5 and code == "A".
		if(!StringUtils.isEmpty(primaryKey)) {
			Object value = this.onValueGet(targetObject, primaryKey);
			if(!StringUtils.isEmpty(value)) {
				criteria = Criteria.where(primaryKey).ne(value);
			}
		}
		for(String key : tagKeys){
			Object value = this.onValueGet(targetObject, key);
			// Empty key values are left out of the match. If no key value is given, no query runs
			// and the check passes.
			if(StringUtils.isEmpty(value)) {
				continue;
			}
			if(criteria == null) criteria = Criteria.where(key).is(value);
			else criteria = criteria.and(key).is(value);
			keyed = true;
		}
		if(keyed) {
			Query query = new Query(criteria);
			// Only the existence of a match matters, so one row is enough.
			query.limit(1);
			T template = this.getTemplate();
			Map<String, Object> resultRow = null;
			try {
				resultRow = template.selectOne(query, tagTable, 1);
			}catch(Exception e) {
				this.printStack(logger, "UniqueKeyImpl", e, "请求数据库或读取发生异常");
				throw new Exception(I18nUtil.getMessage("91001",new Object[]{e.getMessage()}));
			}
			if(resultRow == null) {
				return;
			}
			// An empty message falls back to a localized default. Text with "{" and a
			// later-positioned "}" is expanded by onMessageParse against the target object. Any
			// other text is thrown as it stands.
			if(StringUtils.isEmpty(tagMessage)){
				throw new Exception(I18nUtil.getMessage("90002"));
			}else if(tagMessage.indexOf("{") >= 0 && tagMessage.indexOf("}") > 0){
				StringBuffer buffer = new StringBuffer();
				this.onMessageParse(buffer,tagMessage,targetObject);
				this.printStack(logger, "UniqueKeyImpl", buffer.toString());
				throw new Exception(buffer.toString());
			}else{
				throw new Exception(tagMessage);
			}
		}
	}
	
	@Override
	public void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass) throws Exception {
		// A null target is logged and skipped rather than rejected.
		if(targetObject == null){
			this.printStack(logger, "UniqueKeyImpl", "请求写入对象禁止为空");
			return ;
		}
		// The container annotation is checked first. When it is present, a single UniqueKey on the
		// class is not read.
		if(beanClass.isAnnotationPresent(UniqueKeyRepeatedValues.class)) {
			UniqueKeyRepeatedValues repeatedValues = beanClass.getAnnotation(UniqueKeyRepeatedValues.class);
			UniqueKey[] uniqueKeys = repeatedValues.value();
			for(UniqueKey uniqueKey : uniqueKeys) {
				this.onAction(targetObject, uniqueKey, operFlag);
			}
		}else if(beanClass.isAnnotationPresent(this.getAnnotationClass())){
			UniqueKey uniqueKey = beanClass.getAnnotation(this.getAnnotationClass());
			this.onAction(targetObject, uniqueKey, operFlag);
		}
	}
}
