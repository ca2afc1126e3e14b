/*
 * Month token handler registered as MON: renders the NOW key as yyyyMM and, as a date rule,
 * supplies the period that restarts the counter.
 */
package com.product.component.globrule;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 月份规则
 *
 */
@Component
public class MonthRuleImpl implements INORule {

	@Override
	public String getRuleCode() {
		return "MON";
	}

	@Override
	public String getCodeStr(String ruleCode, Map<String, Object> fields) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
		return df.format(fields.get("NOW")).substring(0,6);
	}

	@Override
	public boolean isDateRule() {
		return true;
	}

}
