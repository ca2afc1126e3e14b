/*
 * Declares the rule-code service by enterprise id. It covers looking up a rule by id, generating
 * one code or a batch of codes from a rule with a prefix, level string and field map,
 * session-based rule queries and sheet id lookup.
 */
package com.product.component.globrule;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.shiji.core.service.BaseCompomentHandler;

import java.util.List;
import java.util.Map;

public interface GlobRuleSrv extends BaseCompomentHandler {

    long getlast(long entId, String ruleType,String ruleTypeStr,String startStr, long grade);

    long getnext(long entId, String ruleType,String ruleTypeStr,String startStr);

    GlobRuleModel getrule(long entId, String ruleId) throws Exception;

    ServiceResponse getRuleDef(ServiceSession session, JSONObject json)throws Exception;
    ServiceResponse getRuleList(ServiceSession session, JSONObject json)throws Exception;

    /**
     * The batch variant takes a count and returns a list, with the same rule inputs as
     * doGenRuleCode below.
     */
    List<String> doGenRuleCodeBatch(long entId, String ruleId, String preStr, String levelStr, int count, Map<String, Object> fields) throws Exception;

    String doGenRuleCode(long entId, String ruleId, String preStr, String levelStr, Map<String, Object> fields) throws Exception;
    String getSheetId(ServiceSession session, JSONObject json)throws Exception;
}
