/*
 * Callback that receives a select query block together with a table name and where text.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;

public interface ExecutorCallback {
	//触发任务处理执行
	void onAction(
			SQLSelectQueryBlock sqlSelectQueryBlock,
			String tableName,
			String whereStr
	);

}
