/*
 * Each public formatter hands a fixed pattern to format, which builds a new SimpleDateFormat in
 * Locale.US and the default time zone and applies it to currentTimeMillis.
 */
package com.lanrario.callmanager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the log file's name, the log lines and the OPENED/UPDATED columns of the Sim list.
 */
public class DateUtils {

    /**
     * All three formats read the time through this one method, so they share a single clock.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    // The date in the log file's name.
    public static String formatDate() {
        return format("yyyyMMdd");
    }

    // The stamp of each log line.
    public static String formatDateTime() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    // The date kept in OPENED/UPDATED and shown on the Sim list.
    public static String currentDateString() {
        return format("yyyy-MM-dd");
    }

    private static String format(String pattern) {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads,
        // and Locale.US keeps the digits ASCII whatever the device language, so yyyyMMdd always
        // gives eight ASCII digits.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(currentTimeMillis()));
    }
}
