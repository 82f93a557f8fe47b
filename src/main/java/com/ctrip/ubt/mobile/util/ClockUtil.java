package com.ctrip.ubt.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wall-clock time as text, for crash reports.
 */
public class ClockUtil {
    private ClockUtil() {
    }

    /** The current local time as "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String getCurrentClock() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
