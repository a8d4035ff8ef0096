/*
 * Formats and parses dates with one shared SimpleDateFormat pattern. setTimeFormat must run before
 * any parse or format, because sFormatter is null until then. Every method is synchronized because
 * SimpleDateFormat is not thread-safe.
 */
package com.lge.clip.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {
    private DateTimeUtil(){
        // utility class
    }

    private static SimpleDateFormat sFormatter = null;

    public static synchronized void setTimeFormat(String format) {
        sFormatter = new SimpleDateFormat(format);
    }

    public static synchronized Date parseTimeFormat(String s) throws ParseException {
        return sFormatter.parse(s);
    }

    public static synchronized String getTimeString(Date d) {
        return sFormatter.format(d);
    }

    public static synchronized String getTimeString() {
        return getTimeString(new Date());
    }
}
