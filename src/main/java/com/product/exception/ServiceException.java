package com.product.exception;

import com.product.language.MessageSourceHelper;

/**
 * A checked failure with a code, whose message is the pattern formatted with args.
 */
public class ServiceException extends Exception {
    private final String code;

    public ServiceException(String code, String pattern, Object[] args) {
        super(MessageSourceHelper.format(pattern, args));
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
