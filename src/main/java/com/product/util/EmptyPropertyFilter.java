/*
 * Narrows SimplePropertyFilter: a property the parent accepts is still rejected when its value is
 * an empty String.
 */
package com.product.util;

import org.springframework.util.StringUtils;

/**
 * 在 SimplePropertyFilter 基础上排除空字符串值
 */
public class EmptyPropertyFilter extends SimplePropertyFilter {
    public EmptyPropertyFilter(String... fields) {
        super(fields);
    }

    @Override
    public boolean apply(Object object, String name, Object value) {
        // Only a true result from the parent can be overturned; a null value is not a String, so
        // it keeps whatever the parent decided.
        boolean state = super.apply(object, name, value);
        if (state) {
            // 排除空字符串
            if (value instanceof String && StringUtils.isEmpty(value.toString())) {
                state = false;
            }
        }
        return state;
    }
}
