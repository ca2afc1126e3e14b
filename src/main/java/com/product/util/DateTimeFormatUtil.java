/*
 * Formats dates as strings using fixed patterns (date-time, date only, time only) and parses
 * date-time strings back into Date. Formatting goes through toDateTime(Date, DateFormat), which
 * locks the format object while it is in use. parseDate locks the shared date-time format in the
 * same way, so format and parse calls on that object never overlap.
 */
package com.product.util;

import com.product.exception.ServiceRuntimeException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeFormatUtil {
    /**
     * The three private formats are shared by all callers, and each use of them here is wrapped in
     * synchronized on the format object itself.
     */
    private static final SimpleDateFormat standardDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat standardTimeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Digits and colons are not pattern letters, so the time part is printed literally: any
     * afternoon moment formats as its day followed by 00:00:00 (or 23:59:59 for the end format).
     * These public formats are locked only when passed through toDateTime(Date, DateFormat).
     */
    public static final SimpleDateFormat dayStartDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    public static final SimpleDateFormat dayEndDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd 23:59:59");

    private DateTimeFormatUtil() {
    }

    public static String nowToDateTime() {
        return toDateTime(new Date());
    }

    public static String toDateTime(Date dateTime) {
        return toDateTime(dateTime, standardDateTimeFormat);
    }

    /**
     * A null date gives an empty string, not an exception. Every toDateTime, toDate and toTime
     * overload ends here, so all of them share this rule. A format is used by one thread at a
     * time, since the shared ones are not thread-safe.
     */
    public static String toDateTime(Date dateTime, DateFormat dateFormat) {
        if (null == dateTime) {
            return "";
        }
        synchronized (dateFormat) {
            return dateFormat.format(dateTime);
        }
    }

    public static String nowToDate() {
        return toDate(new Date());
    }

    public static String toDate(Date dateTime) {
        return toDateTime(dateTime, standardDateFormat);
    }

    public static String nowToTime() {
        return toTime(new Date());
    }

    public static String toTime(Date dateTime) {
        return toDateTime(dateTime, standardTimeFormat);
    }

    /**
     * A fresh SimpleDateFormat is built on each call, so its lock is never contended; an invalid
     * pattern makes the constructor throw IllegalArgumentException.
     */
    public static String format(Date date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return DateTimeFormatUtil.toDateTime(date, dateFormat);
    }

    /**
     * 类型转换
     */
    public static Date parseDate(String dateTime) {
        // Only the full "yyyy-MM-dd HH:mm:ss" layout parses; a date-only string raises
        // ParseException. DateFormat.parse(String) does not have to consume the whole text, so
        // trailing characters after the time are not rejected.
        try {
            synchronized (standardDateTimeFormat) {
                return DateTimeFormatUtil.standardDateTimeFormat.parse(dateTime);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only after a ParseException has been caught and printed; a failed parse
        // therefore surfaces as this unchecked exception, never as null.
        throw new ServiceRuntimeException("时间转换出错");
    }
}
