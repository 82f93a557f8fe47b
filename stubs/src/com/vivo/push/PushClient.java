// Stand-in for vivo push's com.vivo.push.PushClient (vivo push SDK; no registry serves it). The
// registration service is vivo's, so this is a plain stand-in: push is supported on vivo devices
// (Build.BRAND vivo or iqoo); there turning push on issues a registration id of its own, kept for
// the app, and reports state 0; elsewhere the listener gets a failure state and no id.
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class PushClient {
    private static final int STATE_NOT_SUPPORTED = 101;
    private static PushClient instance;
    private final Context context;

    private PushClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public boolean isSupport() {
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        return brand.equals("vivo") || brand.equals("iqoo");
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        if (!isSupport()) {
            listener.onStateChanged(STATE_NOT_SUPPORTED);
            return;
        }
        if (getRegId() == null) {
            prefs().edit().putString("regId", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        prefs().edit().putBoolean("on", true).commit();
        listener.onStateChanged(0);
    }

    public void turnOffPush(IPushActionListener listener) {
        if (!isSupport()) {
            listener.onStateChanged(STATE_NOT_SUPPORTED);
            return;
        }
        prefs().edit().putBoolean("on", false).commit();
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return prefs().getString("regId", null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("standin_vivo_push", Context.MODE_PRIVATE);
    }
}
