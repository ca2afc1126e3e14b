package com.product.storage.filter;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StringUtils;

@SuppressWarnings("unchecked")
public class ParameterRequestWrapper extends HttpServletRequestWrapper {
	private Map<String, String[]> params;

	public ParameterRequestWrapper(HttpServletRequest request, Map<String, String[]> newParams) {
		super(request);
		this.params = newParams;
		renewParameterMap(request);
	}

	public String getQueryString() {
		String queryString = "";
		Map.Entry<String, String[]> entry;
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			entry = (Map.Entry<String, String[]>) it.next();
			queryString = queryString + entry.getKey() + "=" + entry.getValue()[0].toString() + "&";
		}
		if (queryString.isEmpty()) {
			return queryString;
		}
		return queryString.substring(0, queryString.length() - 1);
	}

	/**
	 * 请求中的参数进行编码。
	 * 
	 */
	private void renewParameterMap(HttpServletRequest req) {
		String value;
		String key;
		String queryString = req.getQueryString();
		if (StringUtils.hasText(queryString)) {
			String[] params = queryString.split("&");
			for (int i = 0; i < params.length; i++) {
				int splitIndex = params[i].indexOf("=");
				key = params[i].substring(0, splitIndex);
				if (key.equalsIgnoreCase("method")) {
					// 方法参数不进行处理。
					continue;
				} else {
					try {
						value = URLEncoder.encode(params[i].substring(splitIndex + 1, params[i].length()), "UTF-8");
						this.params.put(key, new String[] {value});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
