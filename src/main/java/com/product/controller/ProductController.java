/*
 * Handles incoming service calls by turning request parameters into a ServiceSession and routing a
 * dotted method name to a backend component, returning the result as a JSON string. Both entry
 * points count the call in StatisticUtils before the work and record its elapsed time in a finally
 * block, and both publish the session to SpringContext before dispatch. onAction sends calls
 * through the InvokerHandler and turns every exception into a failure response. onRestService
 * sends calls through the reflection helper and rethrows errors as RuntimeException.
 */
package com.product.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.slice.filter.SliceBase;
import com.product.timezone.TimeZoneUtil;
import com.product.trace.TraceMonitor;
import com.product.util.SpringContext;
import com.product.util.StaticVariable;
import com.product.util.StatisticUtils;
import com.product.util.Utils;
import com.shiji.core.service.InvokerHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.StringUtils;

public class ProductController {

    protected final static Logger LOGGER = LoggerFactory.getLogger(ProductController.class);

    /**
     * Optional bean; it is only used when the aop.trace.enable property equals "true".
     */
    @Autowired(required = false)
    private TraceMonitor traceMonitor;

    @Autowired
    protected HttpServletRequest request;

    @Autowired
    protected HttpServletResponse response;

    /**
     * onRestService executes calls through this helper; onAction only uses it to decrypt
     * parameters.
     */
    @Autowired
    @Qualifier("ServiceMethodReflect")
    protected ProductReflect rcm;

    @Autowired
    InvokerHandler invoker;

    @Autowired
    public SliceBase sliceBase;

    /**
     * Builds the session from separate id fields when session is empty, otherwise from URL-encoded
     * JSON. For example, entId "" and userId "7" give ent_id 0, then user_id is overwritten to 7.
     * A non-numeric id makes Long.parseLong throw NumberFormatException, which is a subclass of
     * IllegalArgumentException.
     */
    public ServiceSession getSession(String method, String session, String versionCode, String entId, String userId, String userName, String locale) {

        ServiceSession response;
        if (StringUtils.isEmpty(session)) {
            response = new ServiceSession();
            if (StringUtils.isEmpty(entId)) {
                response.setEnt_id(0L);
                response.setUser_id(0L);
            } else {
                if (!StringUtils.isEmpty(entId)) {
                    response.setEnt_id(Long.parseLong(entId));
                }
            }
            if (!StringUtils.isEmpty(userId)) {
                response.setUser_id(Long.parseLong(userId));
            }
            response.setUser_name(userName);
            response.setLocale(locale);
        } else {
            if (session != null && !session.equals("")) {
                try {
                    // If UTF-8 decoding fails, a fallback string with zero enterprise and user ids
                    // is parsed instead.
                    session = URLDecoder.decode(session, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    LOGGER.error("转换Session异常:{}", e.getMessage(), e);
                    session = "{'ent_id':0,'user_id':0}";
                }
            }
            response = JSON.parseObject(session, ServiceSession.class);
        }
        // Both request paths put the built session under this fixed key before returning it.
        StaticVariable.put("ProductReflect.executeClassMethod.session", response);
        return response;
    }

    /**
     * Returns a JSON string on every path: exceptions become failure responses, and for a failure
     * the session field is null.
     */
    protected String onAction(String method, String session, String entId, String userId, String userName, String versionCode, String encrypt, String locale, String params) {
        long stime = System.currentTimeMillis();

        //统计调用次数
        StatisticUtils.onIncrementMethod(method, stime);

        try {
            // This shortcut runs before any session is built, but the finally block still records
            // statistics and clears the time zone.
            if (method != null && method.contains("refresh.splitconfig")) {
                onRefreshSliceReader();
                return "分片码刷新完成！";
            }

            String menuCode = request.getParameter("menuCode");
            String moduleCode = request.getParameter("moduleCode");
            // Concatenating with "" turns a missing parameter into the text "null" instead of a
            // null value.
            StaticVariable.put("context.menuCode", "" + menuCode);
            StaticVariable.put("context.moduleCode", "" + moduleCode);
            ServiceSession contextSession = getSession(method, session, versionCode, entId, userId, userName, locale);
            contextSession.setMenuCode("" + menuCode);
            contextSession.setModuleCode("" + moduleCode);

            // 初始化时区处理
            TimeZoneUtil.initTimeZone(request.getParameter("timeZone"), contextSession);

            SpringContext.putSession(contextSession);
            // Page number and page size in SpringContext are cleared so this call starts without
            // paging values.
            SpringContext.removePageno();
            SpringContext.removePageSize();

            //获取URL
            String url = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getServletPath();
            if (request.getQueryString() != null) {
                url = url + "?" + request.getQueryString();
            }
            LOGGER.info("请求地址:{} 请求参数:{}", url, params);

            String beanName = null;
            String methodName = null;
            if (!StringUtils.isEmpty(method)) {
                // Splits on the last dot, so "order.item.query" gives bean "order.item" and method
                // "query". An index of -1 (no dot) or 0 (leading dot) falls to the "请求映射方法错误"
                // failure.
                int index = method.lastIndexOf(".");
                if (index > 0) {
                    beanName = method.substring(0, index);
                    methodName = method.substring(index + 1);
                    //调用定义的reflect方法
                    String component = String.format("%1$s.%2$s", beanName, methodName);
                    LOGGER.debug("请求方法为:{}", component);

                    // Parameters are decoded according to the encrypt flag and the session before
                    // invocation.
                    JSONObject paramsObject = rcm.decrypt(contextSession, encrypt, params);

                    Object response = invoker.invoke(component, paramsObject);
                    return JSON.toJSONString(Utils.toNormalJSONObject(response));
                } else {
                    ServiceResponse response = ServiceResponse.buildFailure(contextSession, "10000", "请求映射方法错误");
                    return JSON.toJSONString(response);
                }
            } else {
                ServiceResponse response = ServiceResponse.buildFailure(contextSession, "10000", "未找到请求映射方法");
                return JSON.toJSONString(response);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage(), e);
            return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", e.getMessage()));
        } catch (ServiceRuntimeException ex) {
            return JSON.toJSONString(ServiceResponse.buildFailure(null, ex.getCode(), ex.getMessage()));
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(ex)));
        } finally {
            // Elapsed milliseconds are passed to the statistics so each increment above is paired
            // with a decrement, even on failure.
            long etime = System.currentTimeMillis();
            long costTime = etime - stime;

            //统计调用结束时长
            StatisticUtils.onDecrementMethod(method, costTime);

            if ("true".equals(SpringContext.getEnvironment().getProperty("aop.trace.enable"))) {
                traceMonitor.printTrace();
            }

            // Clears the time zone set by initTimeZone so it does not remain in place after the
            // request.
            TimeZoneUtil.removeCurrentTimeZone();
        }
    }

    public String onRestService(String method, String session, String ent_id, String user_id, String user_name, String locale, String param) {
        // Defaults encrypt to "0"; the next overloads default versionCode to null and debugMode to
        // "0".
        return onRestService(method, session, ent_id, user_id, user_name, locale, "0", param);
    }

    public String onRestService(String method, String session, String ent_id, String user_id, String user_name, String locale, String encrypt, String param) {
        return onRestService(method, session, null, ent_id, user_id, user_name, locale, encrypt, param, "0");
    }

    public String onRestService(String method, String session, String ent_id, String user_id, String user_name, String locale, String encrypt, String param, String debugMode) {
        return onRestService(method, session, null, ent_id, user_id, user_name, locale, encrypt, param, debugMode);
    }

    /**
     * Unlike onAction, errors are rethrown. The session is serialized back to JSON, stored as the
     * "requestSession" request attribute and passed as text to executeClassMethod.
     */
    public String onRestService(String method, String session, String versionCode, String ent_id, String user_id, String user_name, String locale, String encrypt, String param, String debugMode) {
        long stime = System.currentTimeMillis();
        //统计调用次数
        StatisticUtils.onIncrementMethod(method, stime);

        LOGGER.debug(String.format("---->method=%1$s session=%2$s param=%3$s ent_id=%4$s user_id=%5$s user_name=%6$s locale=%7$s encrypt=%8$s", "" + method, "" + session, "" + param, "" + ent_id, "" + user_id, "" + user_name, "" + locale, "" + encrypt));
        try {
            ServiceSession contextSession = getSession(method, session, versionCode, ent_id, user_id, user_name, locale);
            session = JSONObject.toJSONString(contextSession);
            SpringContext.getRequest().setAttribute("requestSession", session);
            SpringContext.putSession(contextSession);

            Object retdata = rcm.executeClassMethod(method, versionCode, session, param, encrypt);
            // A null result becomes an empty string and a String result is returned as is; other
            // objects are normalized and serialized.
            if (retdata == null) {
                return "";
            } else {
                if (retdata instanceof String) {
                    return (String) retdata;
                } else {
                    return JSON.toJSONString(Utils.toNormalJSONObject(retdata));
                }
            }
        } catch (InvocationTargetException e) {
            // Reflection wraps the called method's exception, so the target is unwrapped. For
            // IllegalArgumentException and ServiceRuntimeException its own message is kept;
            // otherwise the last message in the wrapper's chain is used. The target becomes the
            // cause of the new RuntimeException.
            LOGGER.error(e.getMessage(), e.getTargetException());
            Throwable targetException = e.getTargetException();
            String errorMessage = "系统发生异常，请联系管理员查找原因！";
            if (targetException instanceof IllegalArgumentException) {
                errorMessage = targetException.getMessage();
            } else if (targetException instanceof ServiceRuntimeException) {
                errorMessage = targetException.getMessage();
            } else {
                errorMessage = Utils.getLastExceptionMessage(e);
            }

            throw new RuntimeException(errorMessage, targetException);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            String errorMessage = Utils.getLastExceptionMessage(ex);
            throw new RuntimeException(errorMessage, ex);
        } finally {
            long etime = System.currentTimeMillis();
            long costTime = etime - stime;

            //统计调用结束时长
            StatisticUtils.onDecrementMethod(method, costTime);

            // The trace flag is read through getEnvironmentVar here, not
            // getEnvironment().getProperty.
            if ("true".equals(SpringContext.getEnvironmentVar("aop.trace.enable"))) {
                traceMonitor.printTrace();
            }
        }
    }

    /**
     * 刷新分片码
     */
    @Scheduled(cron = "0 01 01 * * ?")
    public void onRefreshSliceReader() {
        // Spring's cron fields are second, minute and hour, so this runs daily at 01:01:00.
        // onAction also calls it whenever the method name contains "refresh.splitconfig".
        LOGGER.info("onRefreshSliceReader------begin");
        sliceBase.init();
        LOGGER.info("onRefreshSliceReader------end");
    }
}
