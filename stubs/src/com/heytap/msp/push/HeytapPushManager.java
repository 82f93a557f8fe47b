// Stand-in for OPPO/Heytap push's com.heytap.msp.push.HeytapPushManager (Heytap push SDK; no
// registry serves it). The registration service is OPPO's, so this is a plain stand-in: push is
// supported on OPPO-family devices (Build.BRAND oppo, oneplus, realme); there register issues a
// registration id of its own, kept for the app, and reports it through the callback's
// onRegister(0, id); elsewhere the callback gets onError.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static final int ERROR_NOT_SUPPORTED = -2;
    private static Context appContext;
    private static ICallBackResultService callback;
    private static String registerId;
    private static boolean paused;

    public static void init(Context context, boolean debug) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isSupportPush(Context context) {
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        return brand.equals("oppo") || brand.equals("oneplus") || brand.equals("realme");
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callBack) {
        callback = callBack;
        if (appContext == null) {
            init(context, false);
        }
        if (!isSupportPush(context)) {
            if (callBack != null) {
                callBack.onError(ERROR_NOT_SUPPORTED, "push is not supported on this device");
            }
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("standin_heytap_push", Context.MODE_PRIVATE);
        registerId = prefs.getString("registerId", null);
        if (registerId == null) {
            registerId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registerId", registerId).commit();
        }
        if (callBack != null) {
            callBack.onRegister(0, registerId);
        }
    }

    /** Reports the registration id again through onRegister, once registered. */
    public static void getRegister() {
        if (callback != null && registerId != null) {
            callback.onRegister(0, registerId);
        }
    }

    public static void resumePush() {
        paused = false;
    }

    public static void pausePush() {
        paused = true;
    }
}
