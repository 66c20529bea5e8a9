/*
 * Formats the current local time as twelve digits, with a two-digit year and hours on a 24-hour
 * clock.
 */
package com.zw.common.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeUtil {
    private static final DateTimeFormatter YYMMDDHHMMSS = DateTimeFormatter.ofPattern("yyMMddHHmmss");

    public static String getNowTimeToyymmddhhmmss() {
        return LocalDateTime.now().format(YYMMDDHHMMSS);
    }
}
