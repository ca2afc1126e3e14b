package com.shiji.core.util;

import com.product.util.Utils;

/**
 * Turns an exception into a message a caller can read.
 */
public class ExceptionHandlerUtils {

    public static String getFriendlyErrorMessage(Throwable e) {
        if (e == null) {
            return "系统发生异常，请联系管理员查找原因！";
        }
        return Utils.getLastExceptionMessage(e);
    }
}
