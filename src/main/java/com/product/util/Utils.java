package com.product.util;

import com.alibaba.fastjson.JSON;

/**
 * Helpers of the request path.
 */
public class Utils {

    /**
     * The object as fastjson structures (JSONObject, JSONArray or a plain value).
     */
    public static Object toNormalJSONObject(Object data) {
        return JSON.toJSON(data);
    }

    /**
     * The message of the innermost cause, or its class name when it has none.
     */
    public static String getLastExceptionMessage(Throwable e) {
        Throwable last = e;
        while (last.getCause() != null && last.getCause() != last) {
            last = last.getCause();
        }
        return last.getMessage() != null ? last.getMessage() : last.toString();
    }
}
