package com.product.util;

import com.alibaba.fastjson.serializer.PropertyFilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps only the listed properties when fastjson writes an object; all of them when none is listed.
 */
public class SimplePropertyFilter implements PropertyFilter {
    private final Set<String> fields;

    public SimplePropertyFilter(String... fields) {
        this.fields = new HashSet<>(Arrays.asList(fields));
    }

    @Override
    public boolean apply(Object object, String name, Object value) {
        return fields.isEmpty() || fields.contains(name);
    }
}
