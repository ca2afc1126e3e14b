/*
 * Records each data operation as one info line in the application log: the operation flag, the
 * bean's simple class name, the session's tenant and user ids, and the row before and after the
 * change. The overload that takes a data source ignores it and passes everything else to the
 * shorter one.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.shiji.core.service.OpLogService;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes the operation log to the application log.
 */
@Component
public class OpLogServiceImpl implements OpLogService {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpLogServiceImpl.class);

    @Override
    public void logger(ServiceSession session, JSONObject oldData, JSONObject newData, Class<?> beanClass, DataSource dataSource, OperationFlag flag) {
        logger(session, oldData, newData, beanClass, flag);
    }

    @Override
    public void logger(ServiceSession session, JSONObject oldData, JSONObject newData, Class<?> beanClass, OperationFlag flag) {
        // beanClass must be non-null, since its name is read directly; a null session logs both
        // ids as null.
        LOGGER.info("oplog {} {} ent_id={} user_id={} before={} after={}", flag, beanClass.getSimpleName(),
                session == null ? null : session.getEnt_id(), session == null ? null : session.getUser_id(), oldData, newData);
    }
}
