package com.shiji.core.util;

import com.product.language.MessageSourceHelper;

/**
 * The text of a message code in the given locale, else the current session's.
 */
public class I18nUtil {

    public static String getMessage(String code) {
        return getMessage(code, null, null);
    }

    public static String getMessage(String code, Object[] args) {
        return getMessage(code, args, null);
    }

    public static String getMessage(String code, Object[] args, String locale) {
        return MessageSourceHelper.getDefault().getMessage(code, null, locale, args);
    }
}
