package com.product.annotation.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Runs the method under a Redis lock (distributedLock.enabled=true), keyed by prefix and the
 * @CacheParam arguments; a second caller meanwhile is refused.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CacheLock {
    String prefix() default "";

    long expire() default 5;

    TimeUnit timeUnit() default TimeUnit.SECONDS;

    String delimiter() default ":";
}
