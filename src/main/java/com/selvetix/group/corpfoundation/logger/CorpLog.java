/*
 * Wraps android.util.Log behind one process-wide minimum level. Each call is forwarded only when
 * that level is at or below the call's priority; otherwise it returns REFUSED without logging.
 * Every forwarded call also goes through appendLog. In debug builds, after setFlag(true),
 * appendLog adds a timestamped line to a shared buffer that getSb exposes and clear empties.
 */
package com.selvetix.group.corpfoundation.logger;

import android.util.Log;

import com.selvetix.group.corpfoundation.base.DateUtil;
import com.selvetix.group.corpfoundation.base.Env;

public final class CorpLog {

    /**
     * Compared with android Log priorities. For example, Log.INFO lets i, w and e through and
     * refuses d and v. Starts from Env.LOG_LEVEL and is changed by LogLevel.
     */
    private static int level = Env.LOG_LEVEL;

    /**
     * Returned instead of Log's own result, which is a byte count, so a filtered call can be
     * recognised.
     */
    private static final int REFUSED = -1;

    /**
     * Grows until clear is called; getSb hands out this same object.
     */
    private static StringBuffer sb = new StringBuffer();

    /**
     * Starts false, so nothing is recorded until setFlag(true).
     */
    private static boolean isRecord;

    /**
     * log调试信息
     * 调试时候的信息记录
     */
    public static int d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            appendLog(tag, msg);
            return Log.d(tag, msg);
        } else {
            return REFUSED;
        }
    }

    public static void LogLevel(int level) {
        CorpLog.level = level;
    }

    public static int e(String tag, String msg) {
        if (level <= Log.ERROR) {
            appendLog(tag, msg);
            return Log.e(tag, msg);
        } else {
            return REFUSED;
        }
    }

    public static int i(String tag, String msg) {
        if (level <= Log.INFO) {
            appendLog(tag, msg);
            return Log.i(tag, msg);
        } else {
            return REFUSED;
        }
    }

    public static int v(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            appendLog(tag, msg);
            return Log.v(tag, msg);
        } else {
            return REFUSED;
        }
    }

    public static int w(String tag, String msg) {
        if (level <= Log.WARN) {
            appendLog(tag, msg);
            return Log.w(tag, msg);
        } else {
            return REFUSED;
        }
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (level <= Log.DEBUG) {
            appendLog(tag, msg);
            return Log.d(tag, msg, tr);
        } else {
            return REFUSED;
        }
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (level <= Log.ERROR) {
            appendLog(tag, msg);
            return Log.e(tag, msg, tr);
        } else {
            return REFUSED;
        }
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (level <= Log.INFO) {
            appendLog(tag, msg);
            return Log.i(tag, msg, tr);
        } else {
            return REFUSED;
        }
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (level <= Log.VERBOSE) {
            appendLog(tag, msg);
            return Log.v(tag, msg, tr);
        } else {
            return REFUSED;
        }
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (level <= Log.WARN) {
            appendLog(tag, msg);
            return Log.w(tag, msg, tr);
        } else {
            return REFUSED;
        }
    }

    public static int w(String tag, Throwable tr) {
        if (level <= Log.WARN) {
            // msg is null here, so the recorded line carries the text "null" where a message would
            // be.
            appendLog(tag, null);
            return Log.w(tag, tr);
        } else {
            return REFUSED;
        }
    }

    /**
     * 记录开发过程中的log信息
     */
    public static void appendLog(String tag, String msg) {
        // Both conditions must hold, so non-debug builds record nothing even with the flag on.
        // Each entry looks like "<time> tag msg " followed by a newline.
        if (Env.isDebug && isRecord) {
            sb.append(DateUtil.getCurrentTime() + " ")
                    .append(tag + " ")
                    .append(msg + " ")
                    .append("\n");
        }
    }

    public static void clear() {
        if (sb != null) {
            // Empties the buffer in place, so a reference obtained from getSb sees the cleared
            // content.
            sb.delete(0, sb.length());
        }
    }

    public static StringBuffer getSb() {
        return sb;
    }

    //是否启动保存log模式
    public static void setFlag(boolean flag) {
        isRecord = flag;
    }
}
