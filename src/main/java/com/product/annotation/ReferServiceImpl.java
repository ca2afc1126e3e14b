/*
 * Fills fields of result rows by calling a remote service described by each ReferService
 * annotation on the bean class. The public onAction spreads every annotation over every Map row of
 * the target. The private onAction builds the request body, posts it through a client made by
 * client(), and copies columns of the first returned row back. Subclasses supply the RestTemplate
 * whose converters, interceptors and URI handler that client borrows. Failures are only logged and
 * leave the row as it was.
 */
package com.product.annotation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.component.BaseAnnotationService;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

/**
 * 关联服务查询注解: for each @ReferService of the bean, posts the query (a "$field" value is that
 * field of the row) to the service at template, whose "{session}" is the session's JSON, and
 * fills the fields of set from the first row under table in the ServiceResponse's data. The call
 * has the annotation's connectTimeout and readTimeout.
 *
 * @param <T>
 */
public abstract class ReferServiceImpl<T extends RestTemplate> extends BaseAnnotationService<ReferService> {

	protected abstract T getTemplate();

	public ReferServiceImpl() {
		super(ReferService.class);
	}

	private void onAction(ServiceSession session, Object targetObject, ReferService referService, OperationFlag operFlag) {
		boolean actionFlag = false;
		// The call is made only when the current operation, or All, is among the annotation's
		// flags.
		for (OperationFlag flag : referService.operationFlags()) {
			if (operFlag.equals(flag) || flag.equals(OperationFlag.All)) {
				actionFlag = true;
				break;
			}
		}
		if (!actionFlag) {
			return;
		}
		JSONObject paramsQuery = JSON.parseObject(referService.query());
		JSONObject paramsSet = JSON.parseObject(referService.set());
		JSONObject body = new JSONObject();
		for (String key : paramsQuery.keySet()) {
			Object value = paramsQuery.get(key);
			// A "$name" value becomes that field of the row; for example, query
			// {'code':'$deptcode'} with deptcode "D1" posts {"code":"D1"}.
			if (value instanceof String && ((String) value).startsWith("$")) {
				value = onValueGet(targetObject, ((String) value).substring(1));
			}
			body.put(key, value);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.set(HttpHeaders.CONTENT_TYPE, referService.mediaType());
		// The session, serialised as JSON, fills the {session} variable of the template.
		String url = new UriTemplate(referService.template()).expand(Collections.singletonMap("session", JSON.toJSONString(session))).toString();
		try {
			JSONObject response = JSON.parseObject(client(referService).postForObject(url, new HttpEntity<>(body.toJSONString(), headers), String.class));
			// Only a returncode of "0" counts as success; any other code, or an empty response,
			// ends in the no-result warning.
			Object data = response == null || !"0".equals(response.getString("returncode")) ? null : response.get("data");
			JSONArray rows = data instanceof JSONObject ? ((JSONObject) data).getJSONArray(referService.table()) : null;
			if (rows == null || rows.isEmpty()) {
				printStack(logger, "ReferServiceImpl", String.format("根据查询条件->【%1$s】获取不到结果值", body));
				return;
			}
			JSONObject resultRow = rows.getJSONObject(0);
			for (String key : paramsSet.keySet()) {
				// Each key of set names the field to fill, and its value names the column of the
				// result row; a missing column writes null.
				onValueSet(targetObject, key, resultRow.get(paramsSet.getString(key)));
			}
		} catch (Exception e) {
			// As with ReferQueryImpl, a failed call leaves the fields unset.
			printStack(logger, "ReferServiceImpl", e, "请求服务或写入发生异常");
		}
	}

	/**
	 * A client like the template, with the timeouts of the annotation.
	 */
	private RestTemplate client(ReferService referService) {
		// A new client is built for each call so it carries this annotation's timeouts. A
		// non-numeric timeout throws NumberFormatException, which the caller's catch logs.
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setConnectTimeout(Integer.parseInt(referService.connectTimeout()));
		factory.setReadTimeout(Integer.parseInt(referService.readTimeout()));
		RestTemplate client = new RestTemplate(factory);
		client.setMessageConverters(getTemplate().getMessageConverters());
		client.setInterceptors(getTemplate().getInterceptors());
		client.setUriTemplateHandler(getTemplate().getUriTemplateHandler());
		return client;
	}

	@Override
	public void onAction(ServiceSession session, Object targetObject, OperationFlag operFlag, Class<?> beanClass) throws Exception {
		if (targetObject == null) {
			printStack(logger, "ReferServiceImpl", "请求写入对象禁止为空");
			return;
		}
		// A List target is handled row by row, and only Map rows are filled; bean rows are passed
		// over.
		List<?> targets = targetObject instanceof List ? (List<?>) targetObject : Collections.singletonList(targetObject);
		for (ReferService referService : beanClass.getAnnotationsByType(ReferService.class)) {
			for (Object target : targets) {
				if (target instanceof Map) {
					onAction(session, target, referService, operFlag);
				}
			}
		}
	}
}
