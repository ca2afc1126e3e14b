/*
 * MyBatis result handler that records how many results have been handled so far.
 */
package com.product.storage.mybatis;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class TotalResultHandler implements ResultHandler {

	public long total = 0;

	@Override
	public void handleResult(ResultContext resultContext) {

		// Overwritten on each call, not summed, because the context already reports the running
		// count.
		total = resultContext.getResultCount();
	}

	public long getTotal() {

		return total;
	}
}
