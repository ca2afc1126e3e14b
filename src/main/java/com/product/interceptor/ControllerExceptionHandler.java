/*
 * Catches every exception thrown from controllers and turns it into a failure ServiceResponse with
 * code "10000". The response is sent as HTTP 200, so callers read the outcome from the body. When
 * exception.stack.enabled is exactly "true", the raw exception message is returned; otherwise a
 * friendlier message is built from the exception's cause.
 */
package com.product.interceptor;

import com.product.model.ServiceResponse;
import com.product.util.SpringContext;
import com.shiji.core.util.ExceptionHandlerUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * controller异常
 */
@ControllerAdvice
public class ControllerExceptionHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(ControllerExceptionHandler.class);

  @ExceptionHandler(value = {Exception.class})
  @ResponseStatus(HttpStatus.OK)
  @ResponseBody
  public ServiceResponse handleControllerError(HttpServletRequest req, HttpServletResponse rsp,
      Exception ex) throws Exception {
    // The friendly message is built from the cause, not from ex, and the cause is null when ex
    // wraps nothing.
    Throwable rootCause = ex.getCause();
    if ("true".equals(SpringContext.getEnvironmentVar("exception.stack.enabled"))) {
      return ServiceResponse.buildFailure(null, "10000", ex.getMessage());
    }
    String friendlyMessage = ExceptionHandlerUtils.getFriendlyErrorMessage(rootCause);
    return ServiceResponse.buildFailure(null, "10000", friendlyMessage);
  }
}
