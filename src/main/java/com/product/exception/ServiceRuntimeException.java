/*
 * An unchecked failure with a string code beside its message; the code is "10000" unless the
 * two-argument constructor names one.
 */
package com.product.exception;

/**
 * A failure with a message code; "10000" when none is given.
 */
public class ServiceRuntimeException extends RuntimeException {
    private final String code;

    public ServiceRuntimeException(String message) {
        this("10000", message);
    }

    public ServiceRuntimeException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Takes its message from the cause, which may be null.
     */
    public ServiceRuntimeException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.code = "10000";
    }

    public String getCode() {
        return code;
    }
}
