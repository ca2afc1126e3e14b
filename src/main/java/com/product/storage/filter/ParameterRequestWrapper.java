/*
 * Exposes a request whose parameters come from a supplied map; the constructor merges the original
 * query string's pairs into that map in place, and getQueryString rebuilds a query string from it.
 */
package com.product.storage.filter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.springframework.util.StringUtils;

public class ParameterRequestWrapper extends HttpServletRequestWrapper {
	/*
	 * 用于缓存输入参数
	 */
	private Map<String, String[]> params = null;

	public ParameterRequestWrapper(HttpServletRequest request, Map<String, String[]> newParams) {
		super(request);
		params = newParams;
		renewParameterMap(request);

	}

	/*
	 * 重写 该方法用于返回URL后面跟随的get请求参数
	 */
	public String getQueryString() {
		String queryString = "";
		for (Map.Entry<String, String[]> entry : params.entrySet()) {
			// Only each key's first value is used, so {a:[x,y]} contributes "a=x&".
			queryString += entry.getKey() + "=" + entry.getValue()[0].toString() + "&";
		}

		if (queryString.isEmpty()) {
			return queryString;
		}
		// Drops the trailing "&".
		return queryString.substring(0, queryString.length() - 1);
	}

	/*
	 * 对解析出够的URL中每个参数进行重构 重构使用的事URLEncdcoder的编码方法
	 * The value in the query string is already encoded: it is decoded first, so it is encoded once.
	 */
	private void renewParameterMap(HttpServletRequest req) {
		String queryString = req.getQueryString();
		if (StringUtils.hasText(queryString)) {
			// This local array shadows the field, which is why the map is reached as this.params
			// below.
			String[] params = queryString.split("&");
			for (int i = 0; i < params.length; i++) {
				int splitIndex = params[i].indexOf("=");
				// 没有"="的参数不做处理
				if (splitIndex < 0) {
					continue;
				}
				String key = params[i].substring(0, splitIndex);
				if (!key.equalsIgnoreCase("method")) {
					try {
						// Decoding first keeps encoding single: "a%20b" becomes "a b", then "a+b".
						String value = URLEncoder.encode(URLDecoder.decode(
								params[i].substring(splitIndex + 1, params[i].length()), "UTF-8"), "UTF-8");
						// A repeated key keeps its last value.
						this.params.put(key, new String[] { value });
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

}
