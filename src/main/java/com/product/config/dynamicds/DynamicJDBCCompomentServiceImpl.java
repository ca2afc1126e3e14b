/*
 * Generic component service whose template is always the moreStorageOperation batch template
 * fetched from the Spring context. Upsert is turned off, and the pre-insert hook adds no document.
 */
package com.product.config.dynamicds;

import com.product.component.JDBCCompomentServiceImpl;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.SpringContext;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * 使用moreStorageOperation（动态数据源）的通用组件服务
 */
public class DynamicJDBCCompomentServiceImpl<X> extends JDBCCompomentServiceImpl<X> {

	public DynamicJDBCCompomentServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
		super(SpringContext.getBean("moreStorageOperation", FMybatisTemplate.class)
				, collectionName, keyfieldName);
	}

	@Override
	public void initUpsert() {
		setUpsert(false);
	}


	@Override
	protected Document onBeforeRowInsert(Query query, Update update) {
		return null;
	}

}
