/*
 * Builds a lock key for a method caught by an aspect. It reads the method's CacheLock annotation,
 * then appends each argument whose parameter carries CacheParam, in parameter order, with the
 * delimiter placed before each one.
 */
package com.product.component.redis;

import com.product.annotation.redis.CacheKeyGenerator;
import com.product.annotation.redis.CacheLock;
import com.product.annotation.redis.CacheParam;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * The lock key: the prefix, then each @CacheParam argument, joined by the delimiter, as
 * "globrule:1:sheetid:A".
 */
public class LockKeyGenerator implements CacheKeyGenerator {

    @Override
    public String getLockKey(ProceedingJoinPoint pjp) {
        Method method = ((MethodSignature) pjp.getSignature()).getMethod();
        CacheLock lock = method.getAnnotation(CacheLock.class);
        StringBuilder key = new StringBuilder(lock.prefix());
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].isAnnotationPresent(CacheParam.class)) {
                // Parameters and arguments share indexes, so i picks the matching argument; a null
                // argument is appended as "null".
                key.append(lock.delimiter()).append(pjp.getArgs()[i]);
            }
        }
        return key.toString();
    }
}
