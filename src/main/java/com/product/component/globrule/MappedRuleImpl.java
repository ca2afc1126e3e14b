package com.product.component.globrule;

import java.util.Map;

/**
 * The part of a code rule that no registered INORule serves: the value of the same name in the
 * keys of the call, as #menucode takes keys["menucode"].
 */
public class MappedRuleImpl implements INORule {

    @Override
    public String getRuleCode() {
        return null;
    }

    @Override
    public String getCodeStr(String ruleCode, Map<String, Object> fields) {
        return getCodeFromMap(ruleCode, fields);
    }

    @Override
    public boolean isDateRule() {
        return false;
    }
}
