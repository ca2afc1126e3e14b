package com.product.exception;

import com.product.language.MessageSourceHelper;

/**
 * A checked failure whose message is the text of its code, else the pattern, formatted with args.
 */
public class ServiceException extends Exception {
    private final String code;

    public ServiceException(String code, String pattern, Object[] args) {
        super(MessageSourceHelper.getDefault().getMessage(code, pattern, null, args));
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
