package com.product.exception;

/**
 * No data was found: code 10003.
 */
public class NotDataRuntimeException extends ServiceRuntimeException {

    public NotDataRuntimeException() {
        super("10003", "没有数据");
    }
}
