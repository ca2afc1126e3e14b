/*
 * Keeps one three-slot AtomicLongArray per method name: slot 0 counts calls, slot 1 counts calls
 * in progress, and slot 2 sums milliseconds. Callers pair onIncrementMethod on entry with
 * onDecrementMethod on exit, and an exit that never comes leaves slot 1 raised.
 */
package com.product.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counts the calls of each method: calls, calls running, total milliseconds.
 */
public class StatisticUtils {
    private static final Map<String, AtomicLongArray> METHODS = new ConcurrentHashMap<>();

    private static AtomicLongArray of(String method) {
        // String.valueOf turns a null name into the key "null", which ConcurrentHashMap would
        // otherwise reject.
        return METHODS.computeIfAbsent(String.valueOf(method), k -> new AtomicLongArray(3));
    }

    public static void onIncrementMethod(String method, long startMs) {
        AtomicLongArray counts = of(method);
        counts.incrementAndGet(0);
        counts.incrementAndGet(1);
    }

    public static void onDecrementMethod(String method, long costMs) {
        AtomicLongArray counts = of(method);
        counts.decrementAndGet(1);
        // For example, two calls costing 40 and 60 ms leave costms=100.
        counts.addAndGet(2, costMs);
    }

    public static String onDescibeMethod() {
        StringBuilder sb = new StringBuilder();
        // Lines come in the map's iteration order, not in call order.
        METHODS.forEach((method, counts) -> sb.append(String.format("%1$s calls=%2$d running=%3$d costms=%4$d%n",
                method, counts.get(0), counts.get(1), counts.get(2))));
        return sb.toString();
    }
}
