/*
 * Formats epoch milliseconds in the device's default time zone. Locale.US keeps the digits ASCII,
 * and a new formatter on each call means threads share no SimpleDateFormat state.
 */
package com.miveria.planner1Lite.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    /**
     * Formats a time in milliseconds as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getTimeFormat(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }
}
