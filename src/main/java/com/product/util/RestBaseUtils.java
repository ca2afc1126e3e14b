/*
 * Builds and sends outgoing HTTP requests through Spring's RestTemplate, and turns common
 * remote-call failure messages into readable text. The onHttpPost and onHttpGet overloads each
 * fill in defaults and end in onHttpRequest. That method expands the URL template and appends
 * session, locale, context and time-zone query parameters read from SpringContext, StaticVariable
 * and TimeZoneUtil. It then sends the request through a fresh RestTemplate that carries the chosen
 * timeouts. The shared template is looked up from the Spring context on each call; a second
 * template, created locally and held in a static field, is used instead for some URLs under the
 * sit profile. Failures are printed in the form onErrorDiscovery rewrites them to and then
 * rethrown unchanged, and each request's timing is logged under the caller's class when one is
 * given.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.timezone.TimeZoneUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

/**
 * rest请求基础类
 */
public class RestBaseUtils {

    /**
     * Created lazily by getLocalRestTemplate on first use and then reused; it is a plain
     * RestTemplate with no Spring configuration applied.
     */
    private static RestTemplate localTemplate;


    /**
     * Looks the RestTemplate bean up in the Spring context on every call, so the context must be
     * started before any request is made.
     */
    public static RestTemplate getRestTemplate() {
        RestTemplate template = SpringContext.getContext().getBean(RestTemplate.class);
        return template;
    }


    /**
     * Returns the single local template, creating it on the first call; onHttpRequest only copies
     * its converters, interceptors and error handler.
     */
    public static RestTemplate getLocalRestTemplate() {

        if (localTemplate == null) {
            localTemplate = new RestTemplate();
        }
        return localTemplate;
    }

    //解码
    public static String onURLDecoder(String remoteURL, String chartSet) {
        // Decodes once with the given charset, then turns any remaining %7B, %22, %3A, %2C and %7D
        // escapes into characters, which handles JSON that was encoded twice:
        // "%257B%2522a%2522%253A1%257D" decodes to "%7B%22a%22%3A1%7D" and ends as "{'a':1}". Note
        // that %22 becomes a single quote, not a double quote.
        String response = remoteURL;

        try {
            response = URLDecoder.decode(remoteURL, chartSet);
            System.out.println(response);

            //多过滤{ " : , }
            String patternExpr = "(%7B)|(%22)|(%3A)|(%2C)|(%7D)";
            // The pattern is case-sensitive, so only uppercase escapes are found; lowercase ones
            // such as %7b pass through unchanged.
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(response);
            StringBuffer buffer = new StringBuffer();
            // appendReplacement also copies the text that comes before each match; continue skips
            // the remaining comparisons once one has matched.
            while (matcher.find()) {

                if ("%7B".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, "{");
                    continue;
                }
                if ("%22".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, "'");
                    continue;
                }

                if ("%3A".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, ":");
                    continue;
                }
                if ("%2C".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, ",");
                    continue;
                }
                if ("%7D".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, "}");
                }
            }

            // appendTail copies whatever follows the last match; without it the end of the string
            // would be lost.
            matcher.appendTail(buffer);

            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
        }

        // Reached only when the charset name is not supported, in which case the input is returned
        // exactly as given.
        return response;
    }


    //发现服务异常处理
    public static String onErrorDiscovery(String name, String remoteURL, String message) {

        // Three message prefixes are recognized, and for each one a regex pulls out a detail to
        // build the returned message. When no prefix matches, or a prefix matches but its regex
        // does not, the original message is returned. message must not be null; onHttpRequest
        // passes String.valueOf of the exception message, so a null message arrives as the text
        // "null".
        if (message.startsWith("com.netflix.client.ClientException")) {

            // The service name is everything after "client:" and the following whitespace, up to
            // the end of the message.
            String patternExpr = "com.netflix.client.ClientException:\\s+Load\\s+balancer\\s+does\\s+not\\s+have\\s+available\\s+server\\s+for\\s+client:\\s+(?<servicename>.+)";
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(message);
            String response = "";
            
            if (matcher.find()) {
                response = String.format("未发现可用的%1$s服务:%2$s", name, matcher.group("servicename"));
                return response;
            }

        } else if (message.startsWith("Read timed out executing POST")) {

            String patternExpr = "Read\\s+timed\\s+out\\s+executing\\s+POST\\s*(?<remoteURL>.+)";
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(message);
            String response = "";

            if (matcher.find()) {
                response = String.format("执行%1$s远程POST请求【%2$s】超时", name, matcher.group("remoteURL"));
                return response;
            }

        } else if (message.startsWith("java.lang.IllegalStateException") || message.startsWith("No instances available for")) {

            System.out.println("run where--->" + message);

            String response = "";

            String eurekaServer = "";
            String servicename = "";
            // The leading .* lets this match when the text follows an exception class name, as in
            // messages starting with java.lang.IllegalStateException; the group captures the rest
            // of the message after "for".
            String patternExpr = ".*No\\s+instances\\s+available\\s+for\\s*(?<eurekaServer>.+)";
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(message);

            if (matcher.find()) {
                eurekaServer = matcher.group("eurekaServer");

                patternExpr = "http://(?<servicename>.+)(?<URI>.+)";
                pattern = Pattern.compile(patternExpr);
                matcher = pattern.matcher(remoteURL);
                if (matcher.find()) {
                    servicename = matcher.group("servicename");
                    int position = servicename.indexOf("/");
                    if (position > 0) {
                        servicename = servicename.substring(0, position);
                    }
                    response = String.format("注册中心【%1$s】服务%2$s【%3$s】不可用", eurekaServer, name, servicename);
                    return response;
                }
            }
        }
        return message;
    }

    public static <T, Y> T onHttpPost(String templateURL, Y session, String value, Class<T> responseType) {
        // Trace ID 0 and no logging class; each overload adds defaults and passes on to the next
        // one.
        return onHttpPost(0, templateURL, session, value, responseType, null);
    }

    public static <T, Y> T onHttpPost(long traceID, String templateURL, Y session, String value, Class<T> responseType) {
        return onHttpPost(traceID, templateURL, session, value, responseType, null);
    }

    public static <T, X, Y> T onHttpPost(long traceID, String templateURL, Y session, String value, Class<T> responseType, Class<X> instanceType) {

        // The session object, as JSON, becomes the value of the template variable named session;
        // if templateURL has no such variable the value is not used.
        Map<String, String> paramsMap = Collections
                .singletonMap("session", JSON.toJSONString(session));

        return onHttpPost(traceID, templateURL, paramsMap, value, responseType, instanceType);
    }

    public static <T, X> T onHttpPost(long traceID, String templateURL, Map<String, String> paramsMap, String value, Class<T> responseType, Class<X> instanceType) {
        // Defaults are one second for both the connect and read timeouts, a JSON UTF-8 body, and
        // no callback.
        int connectTimeout = 1000;
        int readTimeout = 1000;
        String mediaType = "application/json; charset=UTF-8";

        return onHttpPost(traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, value, responseType, null, instanceType);
    }

    public static <T, X> T onHttpPost(long traceID, int connectTimeout, int readTimeout, String mediaType, String templateURL
            , Map<String, String> paramsMap, String value, Class<T> responseType, RestCallback callback, Class<X> instanceType) {
        return onHttpRequest("POST", traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, value, responseType, callback, instanceType);
    }

    public static <T, X> T onHttpGet(long traceID, int connectTimeout, int readTimeout, String mediaType, String templateURL
            , Map<String, String> paramsMap, Class<T> responseType, RestCallback callback, Class<X> instanceType) {
        // GET sends no body: value is null, and the headers built below for the content type are
        // not attached to the request.
        return onHttpRequest("GET", traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, null, responseType, callback, instanceType);
    }


    public static <T, X> T onHttpRequest(String httpMethod, long traceID, int connectTimeout, int readTimeout, String mediaType, String templateURL
            , Map<String, String> paramsMap, String value, Class<T> responseType, RestCallback callback, Class<X> instanceType) {

        RestTemplate restTemplate = getRestTemplate();
        // The variables are expanded and the URL encoded here, once: it goes to RestTemplate as a
        // URI, which RestTemplate does not encode again.
        UriTemplate template = new UriTemplate(templateURL);
        // A null paramsMap is treated as empty, which works only if templateURL has no variables,
        // because UriTemplate.expand throws for any variable missing from the map.
        String remoteURL = template.expand(paramsMap == null ? Collections.emptyMap() : paramsMap).toString();//远程URL变量
        // The expanded URL is logged at debug level only when there are template variables and a
        // class to log under.
        if (paramsMap != null && paramsMap.size() > 0) {
            if (instanceType != null) {
                Logger LOGGER = LoggerFactory.getLogger(instanceType);
                LOGGER.debug(String.format("current transfer:\r\n===============\r\n%1$s\r\n===============\r\n", remoteURL));
            }
        }

        SslClientHttpRequestFactory requestFactory = new SslClientHttpRequestFactory();

        //sit环境下,如果远程地址是EPOS地址,则使用本地RestTemplate
        String tmpUrl = remoteURL;
        // Switching templates here only changes whose converters, interceptors and error handler
        // are copied into the new client below; the request itself always goes through that new
        // client.
        if (tmpUrl.toLowerCase().contains("epos") && SpringContext.getActiveProfile().equals("sit")) {
            restTemplate = getLocalRestTemplate();
        }

        // The session is appended as URL-encoded JSON unless the URL already carries session=, for
        // example from the template variable; the '&' separator is left out when the URL already
        // ends in '&'.
        if (!StringUtils.isEmpty(SpringContext.getSession())) {
            if (!remoteURL.contains("session=")) {
                if (remoteURL.endsWith("&")) {
                    try {
                        remoteURL = remoteURL + "session=" + URLEncoder.encode(JSON.toJSONString(SpringContext.getSession()), "utf-8");
                        // The locale is appended as is, without encoding, and only together with a
                        // newly appended session.
                        if (!StringUtils.isEmpty(SpringContext.getSession().getLocale())) {
                            remoteURL = remoteURL + "&locale=" + SpringContext.getSession().getLocale();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        remoteURL = remoteURL + "&session=" + URLEncoder.encode(JSON.toJSONString(SpringContext.getSession()), "utf-8");
                        if (!StringUtils.isEmpty(SpringContext.getSession().getLocale())) {
                            remoteURL = remoteURL + "&locale=" + SpringContext.getSession().getLocale();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // These parameters always get a leading '&', so templateURL must already have a query
        // string. Only the time zone is URL-encoded.
        Object dbKeyCode=StaticVariable.get("dbKeyCode");
        if(!StringUtils.isEmpty(dbKeyCode)) {
            remoteURL=remoteURL+"&dbKeyCode="+dbKeyCode;
        }
        Object menuCode = StaticVariable.get("context.menuCode");
        if (!StringUtils.isEmpty(menuCode)) {
            remoteURL = remoteURL + "&menuCode=" + menuCode;
        }
        Object moduleCode = StaticVariable.get("context.moduleCode");
        if (!StringUtils.isEmpty(moduleCode)) {
            remoteURL = remoteURL + "&moduleCode=" + moduleCode;
        }


        // Time zone IDs contain '/', which gets encoded: "Asia/Shanghai" is sent as
        // "Asia%2FShanghai".
        String timeZone = TimeZoneUtil.getCurrentTimeZone();
        if (!StringUtils.isEmpty(timeZone)) {
            remoteURL = remoteURL + "&timeZone=" + URLEncoder.encode(timeZone, StandardCharsets.UTF_8);
        }


        // A new factory is made per call, with a template of its own that takes the shared one's
        // converters, interceptors and error handler, so the shared bean itself is not changed.
        requestFactory.setConnectTimeout(connectTimeout);
        requestFactory.setReadTimeout(readTimeout);
        RestTemplate client = new RestTemplate(requestFactory);
        client.setMessageConverters(restTemplate.getMessageConverters());
        client.setInterceptors(restTemplate.getInterceptors());
        client.setErrorHandler(restTemplate.getErrorHandler());
        restTemplate = client;

        HttpHeaders headers = new HttpHeaders();

        // The content type falls back to JSON UTF-8 when mediaType is null or empty; a value that
        // cannot be parsed makes parseMediaType throw before any request is sent.
        if (!StringUtils.isEmpty(mediaType)) {
            MediaType type = MediaType.parseMediaType(mediaType);
            headers.setContentType(type);
        } else {
            String defaultMediaType = "application/json; charset=UTF-8";
            MediaType type = MediaType.parseMediaType(defaultMediaType);
            headers.setContentType(type);
        }

        T response = null;
        long startTimeMillis = System.currentTimeMillis();
        // A SimpleDateFormat is made per call because one instance must not be shared between
        // threads without locking.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        try {
            if ("POST".equalsIgnoreCase(httpMethod)) {
                // The body is parsed and serialized again, so value must hold a JSON object; its
                // key order and spacing may change on the way.
                JSONObject jsonObj = JSONObject.parseObject(value);
                HttpEntity<String> postEntity = new HttpEntity<>(jsonObj.toString(), headers);
                // URI.create throws IllegalArgumentException for characters not allowed in a URI,
                // such as a space in one of the unencoded appended values; the catch below handles
                // it like any other failed request.
                response = restTemplate.postForObject(URI.create(remoteURL), postEntity, responseType);
            } else {
                response = restTemplate.getForObject(URI.create(remoteURL), responseType);
            }


        } catch (Exception e) {
            System.out.println("远程请求:---->" + e.getMessage());
            // The rewritten message goes only to standard output; the original exception is
            // rethrown unchanged, so callers see the raw failure.
            String message = onErrorDiscovery("远程请求:---->", remoteURL, String.valueOf(e.getMessage()));
            System.out.println("远程请求:---->parse---->" + message);
            throw e;
        } finally {
            // Runs on success and on failure, so failed calls are timed and logged too; usetime is
            // in milliseconds and timestamp is the moment of logging.
            long endTimeMillis = System.currentTimeMillis();

            if (instanceType != null) {
                Logger LOGGER = LoggerFactory.getLogger(instanceType);
                LOGGER.info(String.format("onHttpPost:traceID->[%1$d] remoteURL->[%2$s] starttime->[%3$s] endtime->[%4$s] usetime->[%5$d] timestamp->[%6$s]",
                        traceID, remoteURL, formatter.format(new Date(startTimeMillis))
                        , formatter.format(new Date(endTimeMillis))
                        , (endTimeMillis - startTimeMillis)
                        , formatter.format(new Date())
                ));
            }

        }
        return response;
    }


}
