package com.product.trace;

import com.product.util.StaticVariable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * With aop.trace.enable=true, prints the trace of each request: its tag and the values it kept.
 */
@Component
@ConditionalOnProperty(name = "aop.trace.enable", havingValue = "true")
public class TraceMonitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(TraceMonitor.class);

    public void printTrace() {
        LOGGER.info("trace [{}] {}", StaticVariable.get(), StaticVariable.getAll());
    }
}
