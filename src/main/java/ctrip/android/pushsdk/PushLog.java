package ctrip.android.pushsdk;

import android.util.Log;

/**
 * Push SDK log. Debug lines are written only when the SDK was configured with setDebugable(true);
 * errors always.
 */
public class PushLog {

    public static void d(String tag, String msg) {
        if (PushSDK.getInstance().getEnableLog()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
