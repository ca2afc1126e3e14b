/*
 * Keeps the current request's time zone on the calling thread: initTimeZone stores a non-empty
 * value or clears it, getCurrentTimeZone reads it, and it stays until removed.
 */
package com.product.timezone;

import com.product.model.ServiceSession;

/**
 * The time zone of the current request (such as "+08:00"), kept per thread.
 */
public class TimeZoneUtil {
    private static final ThreadLocal<String> TIME_ZONE = new ThreadLocal<>();

    /**
     * The session argument is not read; a null or empty zone clears any earlier value.
     */
    public static void initTimeZone(String timeZone, ServiceSession session) {
        if (timeZone == null || timeZone.isEmpty()) {
            TIME_ZONE.remove();
        } else {
            TIME_ZONE.set(timeZone);
        }
    }

    public static String getCurrentTimeZone() {
        return TIME_ZONE.get();
    }

    public static void removeCurrentTimeZone() {
        TIME_ZONE.remove();
    }
}
