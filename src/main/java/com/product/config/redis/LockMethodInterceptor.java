/*
 * Wraps each method annotated with CacheLock in a Redis lock. It builds the lock key from the call
 * and takes the lock through RedisLockHelper with a fresh random holder value. It runs the method
 * only if the lock was won, then releases the lock. Lock and unlock use the same holder value, so
 * the release removes only an entry whose stored holder matches this call's.
 */
package com.product.config.redis;

import com.alibaba.fastjson.JSON;
import com.product.annotation.redis.CacheKeyGenerator;
import com.product.annotation.redis.CacheLock;
import com.product.model.ServiceResponse;
import com.shiji.core.util.I18nUtil;

import java.lang.reflect.Method;
import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Aspect
public class LockMethodInterceptor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(LockMethodInterceptor.class);
    private final RedisLockHelper redisLockHelper;
    private final CacheKeyGenerator cacheKeyGenerator;

    @Around("@annotation(com.product.annotation.redis.CacheLock)")
    public Object interceptor(ProceedingJoinPoint pjp) {

        LOGGER.info("---->LockMethodInterceptor.interceptor.1");
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Method method = signature.getMethod();
        CacheLock lock = method.getAnnotation(CacheLock.class);


        // An empty prefix stops the call before any lock is taken and returns a serialized failure
        // response instead of running the method.
        if (StringUtils.isEmpty(lock.prefix())) {
            LOGGER.info("---->LockMethodInterceptor.interceptor.2");
            return JSON.toJSONString(ServiceResponse.buildFailureWithErrCode(null, "10021"));
        }
        final String lockKey = cacheKeyGenerator.getLockKey(pjp);
        final String value = UUID.randomUUID().toString();

        Object o;
        try {
            LOGGER.info("---->LockMethodInterceptor.interceptor.3");
            boolean success = redisLockHelper.lock(lockKey, value, lock.expire(), lock.timeUnit());
            if (!success) {
                LOGGER.info("---->LockMethodInterceptor.interceptor.4");
                // Throwing here still passes through the finally block, but unlock compares the
                // stored holder value with this call's, so another caller's lock stays in place.
                throw new RuntimeException(I18nUtil.getMessage("10022"));
            }

            try {
                LOGGER.info("---->LockMethodInterceptor.interceptor.5");
                o = pjp.proceed();
            } catch (Throwable throwable) {
                LOGGER.info("---->LockMethodInterceptor.interceptor.6");
                // Any Throwable from the method is wrapped in an unchecked exception, and the
                // cause is kept.
                throw new RuntimeException(I18nUtil.getMessage("10023"), throwable);
            }
        } finally {
            LOGGER.info("---->LockMethodInterceptor.interceptor.7");
            redisLockHelper.unlock(lockKey, value);
        }

        return o;
    }

    public LockMethodInterceptor(final RedisLockHelper redisLockHelper, final CacheKeyGenerator cacheKeyGenerator) {
        this.redisLockHelper = redisLockHelper;
        this.cacheKeyGenerator = cacheKeyGenerator;
    }
}
