/*
 * Formats Date and Calendar values as timestamp strings in fixed patterns, building a new
 * non-lenient SimpleDateFormat on every call.
 */
package com.milelin.comm.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * A fresh formatter per call means threads never share a SimpleDateFormat, which is not
     * thread-safe; non-lenient mode only changes parsing, where out-of-range fields are rejected.
     */
    private static DateFormat strictDateFormatForPattern(String pattern) {
        DateFormat s = new SimpleDateFormat(pattern);
        s.setLenient(false);
        return s;
    }

    public static DateFormat newYmdHmsDateTimeFormat() {
        return strictDateFormatForPattern("yyyy-MM-dd HH:mm:ss");
    }

    public static DateFormat newFileYmdHmsDateTimeFormat() {
        // Gives fifteen characters, eight date digits, a dot and six time digits, with no
        // characters that are awkward in file names.
        return strictDateFormatForPattern("yyyyMMdd.HHmmss");
    }

    public static String formatAsFileYmdHms(Date d) {
        DateFormat f = newFileYmdHmsDateTimeFormat();
        return d == null ? null : f.format(d);
    }

    public static String formatAsFileYmdHms(Calendar c) {
        return c == null ? null : formatAsFileYmdHms(c.getTime());
    }

    public static String formatAsYmdHms(Date d) {
        DateFormat f = newYmdHmsDateTimeFormat();
        return d == null ? null : f.format(d);
    }

    /**
     * Uses the default time zone and stops at the hour, so every call within the same hour returns
     * the same ten digits.
     */
    public static String pageCurrentTimeStamp() {
        DateFormat f = strictDateFormatForPattern("yyyyMMddHH");
        return f.format(new Date());
    }

    public static String formatAsYmdHms(Calendar c) {
        return c == null ? null : formatAsYmdHms(c.getTime());
    }

}
