package com.shiji.core.service;

import com.alibaba.fastjson.JSONObject;

/**
 * Calls "bean.method" with the request's parameters.
 */
public interface InvokerHandler {
    Object invoke(String component, JSONObject params) throws Exception;
}
