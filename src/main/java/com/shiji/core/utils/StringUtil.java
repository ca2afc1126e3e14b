/*
 * A null-safe emptiness check; blank text such as " " counts as non-empty.
 */
package com.shiji.core.utils;

/**
 * Text helpers.
 */
public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
