package com.shiji.core.service;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;

import javax.sql.DataSource;

/**
 * The operation log of the data components: each write with the row before and after it.
 */
public interface OpLogService {
    void logger(ServiceSession session, JSONObject oldData, JSONObject newData, Class<?> beanClass, DataSource dataSource, OperationFlag flag);

    void logger(ServiceSession session, JSONObject oldData, JSONObject newData, Class<?> beanClass, OperationFlag flag);
}
