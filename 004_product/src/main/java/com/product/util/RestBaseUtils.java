package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public class RestBaseUtils {
	private static RestTemplate localTemplate;
	
	/**
	 * Looked up from the Spring context on every call.
	 */
	public static RestTemplate getRestTemplate() {
		RestTemplate template = SpringContext.getContext().getBean(RestTemplate.class);
		return template;
	}
	
	/**
	 * Not a Spring bean; used for URLs that skip the Spring template.
	 */
	public static RestTemplate getLocalRestTemplate() {
		if(localTemplate==null) {
			localTemplate = new RestTemplate();
		}
		return localTemplate;
	}
	
	public static String onURLDecoder(String remoteURL,String chartSet) {
		String response = remoteURL;
		try {
			response = URLDecoder.decode(remoteURL, chartSet);
			System.out.println(response);
			// Catches sequences still encoded after one decode, so "%257B" becomes "%7B" and then
			// "{"; %22 becomes a single quote, not a double one.
			Pattern pattern = Pattern.compile("(%7B)|(%22)|(%3A)|(%2C)|(%7D)");
			Matcher matcher = pattern.matcher(response);
			StringBuffer buffer = new StringBuffer();
			while(matcher.find()) {
				if("%7B".equalsIgnoreCase(matcher.group() )) {
					matcher.appendReplacement(buffer, "{");
				}else if("%22".equalsIgnoreCase(matcher.group())) {
					matcher.appendReplacement(buffer, "'");
				}else if("%3A".equalsIgnoreCase(matcher.group())) {
					matcher.appendReplacement(buffer, ":");
				}else if("%2C".equalsIgnoreCase(matcher.group())) {
					matcher.appendReplacement(buffer, ",");
				}else if("%7D".equalsIgnoreCase(matcher.group())){
					matcher.appendReplacement(buffer, "}");
				}
			}
			matcher.appendTail(buffer);
			return buffer.toString();
		} catch (UnsupportedEncodingException uee) {
			// An unknown charset returns the input undecoded.
			return response;
		}
	}
	
	/**
	 * Turns known client error messages into readable text; any other message is returned as is.
	 */
	public static String onErrorDiscovery(String name, String remoteURL, String message) {		
		if(message.startsWith("com.netflix.client.ClientException")) {
			String patternExpr = "com.netflix.client.ClientException:\\s+Load\\s+balancer\\s+does\\s+not\\s+have\\s+available\\s+server\\s+for\\s+client:\\s+(?<servicename>.+)";
			Pattern pattern = Pattern.compile(patternExpr);
			Matcher matcher = pattern.matcher(message);
			if(matcher.find()){
				String response = String.format("未发现可用的%1$s服务:%2$s", name,matcher.group("servicename"));
				return response;
			}			
		}
		else if(message.startsWith("Read timed out executing POST")) {
			String patternExpr = "Read\\s+timed\\s+out\\s+executing\\s+POST\\s*(?<remoteURL>.+)";
			Pattern pattern = Pattern.compile(patternExpr);
			Matcher matcher = pattern.matcher(message);
			if(matcher.find()){
				String response = String.format("执行%1$s远程POST请求【%2$s】超时",name,matcher.group("remoteURL"));
				return response;
			}			
		}else if(message.startsWith("java.lang.IllegalStateException") || message.startsWith("No instances available for")) {
			System.out.println("run where--->"+message);
			String eurekaServer = "";
			String servicename = "";
			String patternExpr = ".*No\\s+instances\\s+available\\s+for\\s*(?<eurekaServer>.+)";
			Pattern pattern = Pattern.compile(patternExpr);
			Matcher matcher = pattern.matcher(message);
			if(matcher.find()) {
				eurekaServer = matcher.group("eurekaServer");
				patternExpr = "http://(?<servicename>.+)(?<URI>.+)";
				pattern = Pattern.compile(patternExpr);
				matcher = pattern.matcher(remoteURL);
				if(matcher.find()) {
					servicename = matcher.group("servicename");
					int position = servicename.indexOf("/");
					if(position>0) {
						servicename = servicename.substring(0, position);
					}
					String response = String.format("注册中心【%1$s】服务%2$s【%3$s】不可用",eurekaServer,name,servicename);
					return response;
				}
			}
		}
		return message;
	}
		
	public static <T,Y> T onHttpPost(String templateURL,Y session,String value,Class<T> responseType) {
		return onHttpPost(0,templateURL, session, value, responseType, null);
	}
	
	public static <T,Y> T onHttpPost(long traceID,String templateURL,Y session,String value,Class<T> responseType) {
		return onHttpPost(traceID,templateURL, session, value, responseType, null);
	}
	
	public static <T,X,Y> T onHttpPost(long traceID,String templateURL,Y session,String value,Class<T> responseType,Class<X> instanceType) {
		// The session is sent as JSON in the {session} URI variable of the template.
		Map<String, String> paramsMap = Collections.singletonMap("session", JSON.toJSONString(session));
		return onHttpPost(traceID, templateURL, paramsMap, value, responseType,instanceType);
	}
	
	public static <T,X> T onHttpPost(long traceID,String templateURL,Map<String, String> paramsMap,String value,Class<T> responseType,Class<X> instanceType) {	
		// Defaults: 1000 ms connect and read timeouts and a JSON UTF-8 body.
		int connectTimeout = 1000;
		int readTimeout = 1000;
		String mediaType = "application/json; charset=UTF-8";
		return onHttpPost(traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, value, responseType,null,instanceType);
	}
	
	
	public static <T,X> T onHttpPost(long traceID,int connectTimeout,int readTimeout,String mediaType,String templateURL,Map<String, String> paramsMap,String value,Class<T> responseType,RestCallback callback,Class<X> instanceType) {
		return onHttpRequest("POST", traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, value, responseType, callback, instanceType);
	}
	
	public static <T,X> T onHttpGet(long traceID,int connectTimeout,int readTimeout,String mediaType,String templateURL,Map<String, String> paramsMap,Class<T> responseType,RestCallback callback,Class<X> instanceType) {
		return onHttpRequest("GET",traceID,connectTimeout,readTimeout,mediaType,templateURL, paramsMap, null, responseType, callback, instanceType);
	}
		
	public static <T,X> T onHttpRequest(String httpMethod,long traceID,int connectTimeout,int readTimeout,String mediaType,String templateURL,Map<String, String> paramsMap,String value,Class<T> responseType,RestCallback callback,Class<X> instanceType){
		RestTemplate restTemplate = getRestTemplate();
		String remoteURL = templateURL;
		// Variables are expanded only for a non-empty map; each {name} in the template must have
		// an entry, or expansion throws before any request.
		if(paramsMap!=null && paramsMap.size()>0) {
			UriTemplate template = new UriTemplate(templateURL);
			remoteURL = template.expand(paramsMap).toString();
			if(instanceType!=null) {
				Logger LOGGER = LoggerFactory.getLogger(instanceType);
				LOGGER.debug(String.format("current transfer:\r\n===============\r\n%1$s\r\n===============\r\n",remoteURL));
			}
		}		
		SslClientHttpRequestFactory requestFactory = new SslClientHttpRequestFactory();		
		String tmpUrl = remoteURL;
		// non-registry URLs go through the plain local template
		if(!tmpUrl.toUpperCase().contains("ACME-") && !tmpUrl.toUpperCase().contains("GLOBEX-") && !SpringContext.getActiveProfile().equals("local")) {
			restTemplate = getLocalRestTemplate();
		}
		
		if(tmpUrl.toLowerCase().contains("epos") && SpringContext.getActiveProfile().equals("sit")) {
			restTemplate = getLocalRestTemplate();
		}
				
		
		requestFactory.setConnectTimeout(connectTimeout);
		requestFactory.setReadTimeout(readTimeout);
		// The factory is set on the chosen template itself, replacing the one set by earlier
		// calls.
		restTemplate.setRequestFactory(requestFactory);		
		HttpHeaders headers = new HttpHeaders();
		if(!StringUtils.isEmpty(mediaType)) {
			MediaType type = MediaType.parseMediaType(mediaType);
			headers.setContentType(type);
		}else {
			MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
			headers.setContentType(type);
		}
		T response = null;
		long startTimeMillis = System.currentTimeMillis();
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		try {
			if("POST".equalsIgnoreCase(httpMethod)) {
				// The body must be JSON object text; it is parsed and re-serialized before
				// sending, so array text fails here.
				JSONObject jsonObj = JSONObject.parseObject(value);
				HttpEntity<String> postEntity = new HttpEntity<String>(jsonObj.toString(),headers);
				response = restTemplate.postForObject(remoteURL, postEntity, responseType);
			}else {
				// GET sends without the headers built above, so mediaType has no effect on it.
				response = restTemplate.getForObject(remoteURL, responseType);
			}
		}catch(Exception e ) {
			System.out.println("远程请求:---->"+e.getMessage());
			// The parsed message is only printed; the original exception is rethrown unchanged.
			String message = RestBaseUtils.onErrorDiscovery("远程请求:---->", remoteURL, e.getMessage());	
			System.out.println("远程请求:---->parse---->"+message);
			throw e;
		}finally {
			// Timing is logged for success and failure alike, only when instanceType is given, and
			// is labelled onHttpPost for GET too.
			long endTimeMillis = System.currentTimeMillis();
			if(instanceType!=null) {
				Logger LOGGER = LoggerFactory.getLogger(instanceType);
				LOGGER.info(String.format("onHttpPost:traceID->[%1$d] remoteURL->[%2$s] starttime->[%3$s] endtime->[%4$s] usetime->[%5$d] timestamp->[%6$s]", traceID,remoteURL,formatter.format(new Date(startTimeMillis)),formatter.format(new Date(endTimeMillis)),(endTimeMillis-startTimeMillis),formatter.format(new Date())));
			}
		}		
		return response;
	}
}
