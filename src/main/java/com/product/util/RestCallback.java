/*
 * Callback pair for a REST call: supplies the remote URL and receives the response data.
 */
package com.product.util;

public interface RestCallback {
	/**
	 * 获取rest后的回调数据
	 */
	public void onCallback(String data);
	/**
	 * 获取微服路由的rest远程url地址
	 */
	public String onGetRemoteURL();

}
