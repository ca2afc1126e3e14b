package com.product.component;

import com.alibaba.fastjson.JSONObject;

/**
 * Drops the null and empty-text values of a query's parameters.
 */
public class QueryBlankValuePreFilter {
	private static final QueryBlankValuePreFilter INSTANCE = new QueryBlankValuePreFilter();

	public static QueryBlankValuePreFilter getInstance() {
		return INSTANCE;
	}

	public JSONObject trimBlankValue(JSONObject paramsObject) {
		paramsObject.values().removeIf(value -> value == null || "".equals(value));
		return paramsObject;
	}
}
