package com.product.util;

/**
 * Copies a bean's properties into a new instance of a class.
 */
public class CopyUtil {

    public static <T> T copy(Object source, Class<T> targetClass) {
        T target = BeanUtils.instantiateClass(targetClass);
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
