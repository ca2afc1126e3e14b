/*
 * Assertion helpers that turn failed checks into ServiceRuntimeException, carrying the given
 * message, or into NotDataRuntimeException, which has no message. isSuccess builds on notNull and
 * isTrue to check a ServiceResponse return code.
 */
package com.product.util;

import com.product.exception.NotDataRuntimeException;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;

import java.util.Optional;

import org.springframework.util.StringUtils;

public class ServiceAssert {
    /**
     * 判断字符串是否为Null或者为空
     *
     * @param str
     * @return true-代表为null或者为空 false-代表非null和非空
     */
    public static boolean emptyStr(String str) {
        // Whitespace-only text counts as empty: "  " gives true, " a " gives false.
        return !(str != null && !"".equals(str.trim()));
    }

    /**
     * 断言对象不为空，包括空字符串
     * @param object
     * @param message
     */
    public static void notEmpty(Object object, String message) {
        // Spring's isEmpty(Object) is true only for null or "", so a whitespace string passes
        // here, unlike emptyStr.
        if (StringUtils.isEmpty(object)) {
            throw new ServiceRuntimeException(message);
        }
    }

    /**
     * 断言对象不为空，null和Optional.empty均视为空
     *
     * @param obj
     */
    public static void assertNotNull(Object obj) {
        // An empty Optional fails even though the reference itself is not null.
        if (obj instanceof Optional) {
            if (((Optional) obj).isPresent()) {
                return;
            }
        } else {
            if (obj != null) {
                return;
            }
        }
        throw new NotDataRuntimeException();
    }

    /**
     * 断言对象不为null
     *
     * @param object
     * @param message
     */
    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new ServiceRuntimeException(message);
        }
    }

    /**
     * 断言表达式为真
     *
     * @param expression
     * @param message
     */
    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new ServiceRuntimeException(message);
        }
    }

    /**
     * 断言服务成功
     *
     * @param resp
     * @param message
     */
    public static void isSuccess(ServiceResponse resp, String message) {
        notNull(resp, "断言[ServiceResponse]对象为空");
        // Checked before the "0" test, so code 10003 raises NotDataRuntimeException and not the
        // given message.
        if ("10003".equals(resp.getReturncode())) {//如果是空数据异常
            throw new NotDataRuntimeException();
        }
        isTrue("0".equals(resp.getReturncode()), message);
    }

    /**
     * 断言服务成功
     *
     * @param resp
     */
    public static void isSuccess(ServiceResponse resp) {
        // The failure message is the data's text, or "RESP_DATA_NULL" when data is absent; for a
        // null resp, notNull then throws with its own message.
        isSuccess(resp, resp != null && resp.getData() != null ? resp.getData().toString() : "RESP_DATA_NULL");
    }

}
