package com.product.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Values of the current request, kept per thread.
 */
public class StaticVariable {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private static final String TRACE = "trace";

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    /**
     * The trace tag of the current request, made on first use.
     */
    public static String get() {
        return (String) VALUES.get().computeIfAbsent(TRACE, k -> UUID.randomUUID().toString().replace("-", ""));
    }

    public static Map<String, Object> getAll() {
        return VALUES.get();
    }

    public static void clear() {
        VALUES.remove();
    }
}
