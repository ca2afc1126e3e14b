/*
 * Handles DbConfigModel rows through the JDBC component base. It passes the parent the
 * FMybatisTemplate and the names "dbconfig" and "sid", and keeps the parent's default row-insert
 * behaviour.
 */
package com.product.config.dynamicds;

import com.product.component.JDBCCompomentServiceImpl;
import com.product.storage.template.FMybatisTemplate;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;


public class DbConfigServiceImpl extends JDBCCompomentServiceImpl<DbConfigModel> implements DbConfigService{

	public DbConfigServiceImpl(FMybatisTemplate mybatisTemplate) {
		super(mybatisTemplate,"dbconfig","sid");
	}

	@Override
	protected Document onBeforeRowInsert(Query query, Update update) {
		// The insert hook takes no step of its own and passes the query and update straight to the
		// parent's default.
		return onDefaultRowInsert(query, update);
	}

	
	

}
