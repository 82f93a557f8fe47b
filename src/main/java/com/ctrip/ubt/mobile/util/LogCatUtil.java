/*
 * Wraps android.util.Log so that messages reach logcat only outside the production environment and
 * only when debug logging is on. Each level method checks isProduction and then isDebugLogEnabled,
 * both read from the UBTInitiator singleton. Before that singleton exists, both return false, so
 * nothing is logged.
 */
package com.ctrip.ubt.mobile.util;

import android.util.Log;

import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTInitiator;

public class LogCatUtil {

    public static void d(String logTag, String logMsg) {

        if (isProduction()) {
            return;
        }

        if (isDebugLogEnabled()) {
            Log.d(logTag, logMsg);
        }
    }

    public static void e(String logTag, String logMsg) {

        if (isProduction()) {
            return;
        }
        if (isDebugLogEnabled()) {
            Log.e(logTag, logMsg);
        }
    }

    public static void i(String logTag, String logMsg) {

        if (isProduction()) {
            return;
        }

        if (isDebugLogEnabled()) {
            Log.i(logTag, logMsg);
        }
    }

    public static void w(String logTag, String logMsg) {

        if (isProduction()) {
            return;
        }

        if (isDebugLogEnabled()) {
            Log.w(logTag, logMsg);
        }
    }


    /**
     * Overload that also passes the throwable, so logcat prints its stack trace.
     */
    public static void e(String logTag, String logMsg,
                                Throwable tr) {

        if (isProduction()) {
            return;
        }
        if (isDebugLogEnabled()) {
            Log.e(logTag, logMsg, tr);
        }
    }

    private LogCatUtil() {

    }


    public static boolean isProduction() {
        // A missing initiator counts as non-production. Production means the environment equals
        // Environment.PRD.
        return UBTInitiator.getInstance() == null ? false : (UBTInitiator.getInstance().getEnvironment() == Environment.PRD);
    }


    public static boolean isDebugLogEnabled() {
        return UBTInitiator.getInstance() == null ? false : UBTInitiator.getInstance().getNeedDebugLog();
    }
}
