/*
 * Checks that each named parameter is present and non-empty in a JSON request by pretty-printing
 * the JSONObject and scanning the text with a per-name regular expression. Each line that holds a
 * matching key is inspected, at any nesting depth. A value that is an empty string, empty array,
 * empty object or blank fails. checkParam reports the outcome as a ServiceResponse, while
 * paramCheck throws ServiceRuntimeException and returns nothing on success.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * 参数校验
 */
public class ParamValidateUtil {
	
	static final String PARAM_IS_NOT_EXIST = "50008";
	static final String PARAM_IS_NULL =  "50009";
	
	@Deprecated
	public static ServiceResponse checkParam(ServiceSession session, JSONObject paramsObject, String ... paramNames) {
		if(session==null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		// StringUtils.isEmpty(Object) is true only for null or a value equal to "", so an empty
		// JSONObject passes this check and then fails on the first required name as not existing.
		if(StringUtils.isEmpty(paramsObject)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		// Pretty printing puts each key on its own line, which the regex relies on to end a value
		// at the newline.
		String text = JSON.toJSONString(paramsObject, true);
		for(String name:paramNames) {
			// Greedy .* also swallows any trailing comma before the newline, so for the line
			// "a":"", group 2 is "", with the comma that the step below strips.
			String regStr = "(\""+name+"\":)(.*)(,{0,1}\n)";
			Pattern reg = Pattern.compile(regStr);
			Matcher matcher = reg.matcher(text);
			if(!matcher.find()) {
				return ServiceResponse.buildFailure(session, PARAM_IS_NOT_EXIST, String.format("参数[%s]不存在", name)) ;
			}else {
				// The find() above moved past the first match, and reset makes the loop check
				// every occurrence starting from the first.
				matcher.reset();
				while (matcher.find()) {
					String m = matcher.group(2);
					// A value with a trailing comma loses the comma and all whitespace, while a
					// value without one (the last key in its object) is only trimmed.
					m = m.endsWith(",")?m.substring(0, m.length()-1).replaceAll("\\s", ""):m.trim();
					if("\"\"".equals(m)) {
						return ServiceResponse.buildFailure(session, PARAM_IS_NOT_EXIST, String.format("参数[%s]不可以为空串", name)) ;
					}else if("[]".equals(m)) {
						return ServiceResponse.buildFailure(session, PARAM_IS_NOT_EXIST, String.format("参数[%s]不可以为空数组", name)) ;
					}else if("".equals(m)) {
						return ServiceResponse.buildFailure(session, PARAM_IS_NOT_EXIST, String.format("参数[%s]不可以为空", name)) ;
					}else if("{}".equals(m)) {
						return ServiceResponse.buildFailure(session, PARAM_IS_NOT_EXIST, String.format("参数[%s]不可以为空对象", name)) ;
					}
				}
			}
		}
		return ServiceResponse.buildSuccess("匹配通过") ;
	}
	
	
	public static void paramCheck(ServiceSession session, JSONObject paramsObject, String ... paramNames) {
		if(session==null) {
			throw new ServiceRuntimeException("50001","未授权");
		}
		if(StringUtils.isEmpty(paramsObject)) {
			throw new ServiceRuntimeException("50003","参数空");
		}
		String text = JSON.toJSONString(paramsObject, true);
		for(String name:paramNames) {
			String regStr = "(\""+name+"\":)(.*)(,{0,1}\n)";
			Pattern reg = Pattern.compile(regStr);
			Matcher matcher = reg.matcher(text);
			if(!matcher.find()) {
				throw new ServiceRuntimeException(PARAM_IS_NOT_EXIST, String.format("参数[%s]不存在", name)) ;
			}else {
				matcher.reset();
				while (matcher.find()) {
					String m = matcher.group(2);
					// Unlike checkParam, whitespace is removed in both branches, so a value line
					// is compared with all spaces gone.
					m = m.endsWith(",")?m.substring(0, m.length()-1).replaceAll("\\s*", ""):m.replaceAll("\\s*", "");
					if("\"\"".equals(m)) {
						throw new ServiceRuntimeException(PARAM_IS_NOT_EXIST, String.format("参数[%s]不可以为空串", name)) ;
					}else if("[]".equals(m)) {
						throw new ServiceRuntimeException(PARAM_IS_NOT_EXIST, String.format("参数[%s]不可以为空数组", name)) ;
					}else if("".equals(m)) {
						throw new ServiceRuntimeException(PARAM_IS_NOT_EXIST, String.format("参数[%s]不可以为空", name)) ;
					}else if("{}".equals(m)) {
						throw new ServiceRuntimeException(PARAM_IS_NOT_EXIST, String.format("参数[%s]不可以为空对象", name)) ;
					}
				}
			}
		}
	}
}
