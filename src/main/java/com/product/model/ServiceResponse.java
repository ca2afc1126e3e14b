package com.product.model;

import com.product.language.MessageSourceHelper;

import lombok.Data;

/**
 * The answer of every service method: returncode "0" is success; on failure data holds the
 * message of the code in the session's locale.
 */
@Data
public class ServiceResponse {
    private String returncode;
    private Object data;

    public static ServiceResponse buildSuccess(Object data) {
        ServiceResponse response = new ServiceResponse();
        response.setReturncode("0");
        response.setData(data);
        return response;
    }

    public static ServiceResponse buildFailure(ServiceSession session, String code) {
        return buildFailure(session, code, null);
    }

    /**
     * The message is msg when given, else the text of the code in the session's locale; either
     * is formatted with args.
     */
    public static ServiceResponse buildFailure(ServiceSession session, String code, String msg, Object... args) {
        ServiceResponse response = new ServiceResponse();
        response.setReturncode(code);
        response.setData(msg != null ? MessageSourceHelper.format(msg, args)
                : MessageSourceHelper.getDefault().getMessage(code, null, session == null ? null : session.getLocale(), args));
        return response;
    }

    public static ServiceResponse buildFailureWithErrCode(ServiceSession session, String code) {
        return buildFailure(session, code);
    }

    public static ServiceResponse buildFailureWithErrCode(ServiceSession session, String code, Object[] args) {
        return buildFailure(session, code, null, args);
    }
}
