/*
 * Abstract bill service base that fixes the parent's storage template type to FMybatisTemplate and
 * leaves the bean type Y open. Subclasses must supply five handlers, each taking a session and
 * JSON params and returning a ServiceResponse, plus getBean.
 */
package com.product.component;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

public abstract class JDBCBillComponentServiceImpl<Y> extends BaseCompomentServiceImpl<FMybatisTemplate, Y> {

    /**
     * Hands both names unchanged to the parent constructor; no other setup happens here.
     */
    public JDBCBillComponentServiceImpl(String collectionName, String keyfieldName) {
        super(collectionName, keyfieldName);
    }

    public abstract ServiceResponse onBillQuery(ServiceSession session, JSONObject params);
    public abstract ServiceResponse onBillInsert(ServiceSession session, JSONObject params);
    public abstract ServiceResponse onBillUpdate(ServiceSession session, JSONObject params);
    public abstract ServiceResponse onBillDelete(ServiceSession session, JSONObject params);
    public abstract ServiceResponse onBillShowDetail(ServiceSession session, JSONObject params);
    public abstract Y getBean();

}
