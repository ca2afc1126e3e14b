package com.product.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.util.CodeTableEncrypt;
import com.product.util.SpringContext;
import com.shiji.core.service.InvokerHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.util.StringUtils;

/**
 * Calls "bean.method" of the application context: the bean is the part before the last dot.
 */
public class ProductReflect implements InvokerHandler {

    /**
     * The parameters as JSON; decoded with CodeTableEncrypt first when encrypt is set and not "0".
     */
    public JSONObject decrypt(ServiceSession session, String encrypt, String params) {
        if (StringUtils.hasText(encrypt) && !"0".equals(encrypt) && StringUtils.hasText(params)) {
            params = CodeTableEncrypt.decodeByRule(params);
        }
        return StringUtils.hasText(params) ? JSON.parseObject(params) : new JSONObject();
    }

    /**
     * Calls method(ServiceSession, JSONObject) of the bean; a failure inside it comes as an
     * InvocationTargetException.
     */
    public Object executeClassMethod(String method, String versionCode, String session, String param, String encrypt) throws Exception {
        ServiceSession serviceSession = JSON.parseObject(session, ServiceSession.class);
        JSONObject params = decrypt(serviceSession, encrypt, param);
        Object bean = getBean(method);
        Method target = bean.getClass().getMethod(getMethodName(method), ServiceSession.class, JSONObject.class);
        return target.invoke(bean, serviceSession, params);
    }

    /**
     * Calls method(JSONObject) of the bean, and throws what it throws.
     */
    @Override
    public Object invoke(String component, JSONObject params) throws Exception {
        Object bean = getBean(component);
        Method target = bean.getClass().getMethod(getMethodName(component), JSONObject.class);
        try {
            return target.invoke(bean, params);
        } catch (InvocationTargetException e) {
            throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
        }
    }

    private static Object getBean(String method) {
        if (method == null || method.lastIndexOf('.') <= 0) {
            throw new IllegalArgumentException("请求映射方法错误");
        }
        return SpringContext.getBean(method.substring(0, method.lastIndexOf('.')), Object.class);
    }

    private static String getMethodName(String method) {
        return method.substring(method.lastIndexOf('.') + 1);
    }
}
