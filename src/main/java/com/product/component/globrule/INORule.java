package com.product.component.globrule;

import java.util.Map;

/**
 * 流水号接口
 */
public interface INORule {
	/**
	 * 规则编码
	 * @return
	 */
	public String getRuleCode();
	/**
	 * 获取规则字符串值
	 * @param ruleCode
	 * @param fields
	 * @return
	 * @throws Exception
	 */
	public String getCodeStr(String ruleCode, Map<String,Object> fields) throws Exception;
	
	/**
	 * True sends the value to ruleTypeDay, which restarts the counter when it changes, and keeps
	 * it out of the counter key.
	 */
	public boolean isDateRule();
	
	/**
	 * 从MAP中获取对应的值
	 * @param ruleCode
	 * @param fields
	 * @return
	 */
	default String getCodeFromMap(String ruleCode, Map<String,Object> fields){
		// Tries the exact key, then upper case; returns "" rather than null when neither is set.
		Object obj = fields.get(ruleCode);
		if(obj==null){
			obj = fields.get(ruleCode.toUpperCase());
		}
		if(obj!=null){
			return obj.toString();
		}
		return "";
	}
}
