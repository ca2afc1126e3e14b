package com.product.annotation.redis;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * The key of the lock of a call to a @CacheLock method.
 */
public interface CacheKeyGenerator {
    String getLockKey(ProceedingJoinPoint pjp);
}
