/*
 * Static front end for app logging and log records. The logV/logD/logI/logW/logE overloads forward
 * to CorpLog only when debug mode was on as the class loaded, and fill in an empty tag or message
 * where one is omitted. buildLog makes LogInfo records with prefixed tag fields. uploadLog sends a
 * record straight away as a JSON request through TravelHTTPClient, while uploadLogSyncly and its
 * queued form keep exception logs as Gson JSON under one preference key. log2SharedPref uses the
 * shared isLoggable flag as a lock, so only one thread writes at a time.
 */
package com.selvetix.group.corpfoundation.logger;

import android.content.SharedPreferences;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.base.Env;
import com.selvetix.group.corpfoundation.http.HttpClientCallBack;
import com.selvetix.group.corpfoundation.http.TravelHTTPClient;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public final class LogUtils {

    private final static int DISABLE = 1024;

    /**
     * Same numeric values as the android.util.Log priority constants, from VERBOSE 2 up to ASSERT
     * 7.
     */
    public final static int VERBOSE = 2;
    public final static int DEBUG = 3;
    public final static int INFO = 4;
    public final static int WARN = 5;
    public final static int ERROR = 6;
    public final static int ASSERT = 7;

    private final static int LOGS_PER_REQUEST = 10;
    private final static String KEY_LOG_NAME = "log_name";
    private final static String PREF_LOG_UPLOADED = "pref_log_uploaded";
    private final static String KEY_LOG_UPLOADED = "log_uploaded";

    private final static String DEFAULT_TAG = "";
    private final static String DEFAULT_MSG = "";
    private final static String LOG_FILE_NAME = "ct.log";
    /**
     * Computed when the class loads, so CorpContextHolder must already hold a context by the first
     * use of LogUtils; the file is ct.log in the app cache directory.
     */
    public final static String LOG_PATH = CorpContextHolder.getContext().getCacheDir() + "/" + LOG_FILE_NAME;
    private final static String LOG_DIVIDER = "|¶|";
    private final static String LOG_NEWLINE = "\n";

    /**
     * Both the monitor and the busy flag for log2SharedPref: true means no thread is writing.
     */
    private static BOOL isLoggable = new BOOL(true);
    /**
     * Copied once from Env.isDebug at class load; every log method checks this copy, so changing
     * Env.isDebug afterwards has no effect here.
     */
    private static boolean isDebuggable = Env.isDebug;

    private volatile static boolean isUploadFailed = false;

    private static final SharedPreferences pref_log_uploaded = SharedPreferenceUtils.getSharedPreferences(PREF_LOG_UPLOADED, 0);

    /**
     * One-argument overloads pass the empty default tag to the two-argument form, which checks the
     * flag again before calling CorpLog.
     */
    public static void logV(String message) {
        if (isDebuggable) {
            logV(DEFAULT_TAG, message);
        }
    }

    public static void logD(String message) {
        if (isDebuggable) {
            logD(DEFAULT_TAG, message);
        }
    }

    public static void logI(String message) {
        if (isDebuggable) {
            logI(DEFAULT_TAG, message);
        }
    }

    public static void logW(String message) {
        if (isDebuggable) {
            logW(DEFAULT_TAG, message);
        }
    }

    public static void logE(String message) {
        if (isDebuggable) {
            logE(DEFAULT_TAG, message);
        }
    }

    public static void logV(String tag, String message) {
        if (isDebuggable) {
            CorpLog.v(tag, message);
        }
    }

    public static void logD(String tag, String message) {
        if (isDebuggable) {
            CorpLog.d(tag, message);
        }
    }

    public static void logI(String tag, String message) {
        if (isDebuggable) {
            CorpLog.i(tag, message);
        }
    }

    public static void logW(String tag, String message) {
        if (isDebuggable) {
            CorpLog.w(tag, message);
        }
    }

    public static void logE(String tag, String message) {
        if (isDebuggable) {
            CorpLog.e(tag, message);
        }
    }

    /**
     * Throwable-only overloads log at their level with an empty tag and an empty message, and pass
     * the throwable on to CorpLog.
     */
    public static void logV(Throwable throwable) {
        if (isDebuggable) {
            logV("", DEFAULT_MSG, throwable);
        }
    }

    public static void logD(Throwable throwable) {
        if (isDebuggable) {
            logD("", DEFAULT_MSG, throwable);
        }
    }

    public static void logI(Throwable throwable) {
        if (isDebuggable) {
            logI("", DEFAULT_MSG, throwable);
        }
    }

    public static void logW(Throwable throwable) {
        if (isDebuggable) {
            logW("", DEFAULT_MSG, throwable);
        }
    }

    public static void logE(Throwable throwable) {
        if (isDebuggable) {
            logE(DEFAULT_TAG, DEFAULT_MSG, throwable);
        }
    }

    public static void logV(String tag, String msg, Throwable throwable) {
        if (isDebuggable) {
            CorpLog.v(tag, msg, throwable);
        }
    }

    public static void logD(String tag, String msg, Throwable throwable) {
        if (isDebuggable) {
            CorpLog.d(tag, msg, throwable);
        }
    }

    public static void logI(String tag, String msg, Throwable throwable) {
        if (isDebuggable) {
            CorpLog.i(tag, msg, throwable);
        }
    }

    public static void logW(String tag, String msg, Throwable throwable) {
        if (isDebuggable) {
            CorpLog.w(tag, msg, throwable);
        }
    }

    public static void logE(String tag, String msg, Throwable throwable) {
        if (isDebuggable) {
            CorpLog.e(tag, msg, throwable);
        }
    }

    public static void logE(String tag, Throwable throwable) {
        if (isDebuggable) {
            logE(tag, DEFAULT_MSG, throwable);
        }
    }

    /**
     * 收到日志信息，但并不上传，只记录下来
     */
    public static void uploadLogSyncly(LogInfo log) {
        // Only exception logs (tag_type "LT|Exception", as buildLog writes it) are stored; every
        // other log is dropped without any output.
        if (log.getTag_type().equals("LT|" + LogInfo.Type.EXCEPTION.toString())) {
            // log2SharedPref writes one fixed key, so each stored exception log replaces the one
            // before it.
            log2SharedPref(log);
        }
    }

    /**
     * 收到日志信息，但并不上传，只记录下来
     */
    public static void uploadLogAsyncly(final LogInfo log) {
        // Wraps the same filter-and-store step in a Runnable for CorpTaskDispatcher.runLogQueue;
        // which thread runs it, and when, is up to that dispatcher.
        CorpTaskDispatcher.runLogQueue(new Runnable() {
            @Override
            public void run() {
                uploadLogSyncly(log);
            }
        });
    }

    /**
     * 直接上传日志
     */
    public static void uploadLog(LogInfo log, HttpClientCallBack callBack) {
        JSONObject requestJson = new JSONObject();
        try {
            // Integer.parseInt throws NumberFormatException on a non-numeric level, and only
            // JSONException is caught below, so that exception reaches the caller.
            int level = Integer.parseInt(log.getLevel());
            // The level is a LogInfo.Level id, DEBUG (0) to FATAL (4). Any other number is dropped
            // here, and the callback is then never called.
            if (level >= LogInfo.Level.DEBUG.ordinal() && level <= LogInfo.Level.FATAL.ordinal()) {
                requestJson.put("level", level);
                requestJson.put("tags", log.toString());
                requestJson.put("title", log.getTitle());
                requestJson.put("value", log.getValue());
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestJson.toString());
                // A LogService proxy is created from the shared Retrofit instance on every call,
                // and the call is handed with callBack to asyncRequestCommonResp.
                Call<ResponseBody> call = TravelHTTPClient.getInstance().getRetrofit().create(LogService.class).uploadLog(body);
                TravelHTTPClient.getInstance().asyncRequestCommonResp(call, callBack);
            }
        } catch (JSONException e) {
            // On JSONException the stack trace is printed, no request is made and callBack is
            // never invoked.
            e.printStackTrace();
        }
    }

    /**
     * 写日志到SharedPreference
     */
    public static void log2SharedPref(LogInfo log) {
        // Waits until no other thread holds the flag, then claims it by setting it false; the
        // preference write itself happens outside the monitor.
        synchronized (isLoggable) {
            while (!isLoggable.Val()) {
                try {
                    isLoggable.wait();
                } catch (InterruptedException e) {
                    // If interrupted while waiting, it returns without writing and leaves the flag
                    // to the thread that holds it.
                    return;
                }
            }
            isLoggable.Val(false);
        }
        String logFileJson;
        if (log == null) {
            // A null log stores an empty string, which still overwrites the previously kept log.
            logFileJson = "";
        } else {
            logFileJson = new Gson().toJson(log);
        }
        SharedPreferenceUtils.putString(LogUtils.KEY_LOG_NAME, logFileJson);
        // Releases the flag and wakes every waiting writer; one of them claims it again in its
        // loop.
        synchronized (isLoggable) {
            isLoggable.Val(true);
            isLoggable.notifyAll();
        }
    }

    /**
     * Every tag is stored as a prefix plus a value, for example the type becomes "LT|" plus the
     * type's toString(). The level is stored as Level.toString(), and uploadLog later parses that
     * string with Integer.parseInt.
     */
    public static LogInfo buildLog(LogInfo.Level level,
                                   LogInfo.Type type,
                                   String title,
                                   String value) {
        LogInfo log = new LogInfo();
        log.setLevel(level.toString());
        log.setTag_platform("P|Android");
        log.setTag_session("LS|" + Config.LOG_SESSION);
        log.setTag_type("LT|" + type.toString());
        log.setTag_device("U|" + DeviceUtils.getDevice());
        log.setTag_v("V|" + DeviceUtils.getVersionName());
        log.setTitle(title);
        log.setValue(value);
        return log;
    }
}
