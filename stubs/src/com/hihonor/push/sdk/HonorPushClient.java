// Stand-in for Honor push's com.hihonor.push.sdk.HonorPushClient (Honor push SDK; no registry
// serves it). The token service is Honor's, so this is a plain stand-in: on an Honor device
// (Build.MANUFACTURER "HONOR") it issues a token of its own, kept for the app, and gives it to
// getPushToken's callback and, with auto-init, to the app's HonorMessageService (action
// com.hihonor.push.action.MESSAGING_EVENT) through onNewToken; elsewhere getPushToken fails with
// "not supported".
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;
import java.util.UUID;

public class HonorPushClient {
    public static final String MESSAGING_EVENT = "com.hihonor.push.action.MESSAGING_EVENT";
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    private HonorPushClient() {
    }

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean autoInit) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (autoInit && isSupport()) {
            deliverNewToken();
        }
    }

    public void getPushToken(HonorPushCallback<String> callback) {
        if (context == null) {
            callback.onFailure(-1, "HonorPushClient not initialized");
        } else if (!isSupport()) {
            callback.onFailure(-2, "Honor push is not supported on this device");
        } else {
            callback.onSuccess(issuedToken());
        }
    }

    private boolean isSupport() {
        return "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private String issuedToken() {
        SharedPreferences prefs = context.getSharedPreferences("standin_honor_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    private void deliverNewToken() {
        Intent intent = new Intent(MESSAGING_EVENT);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return;
        }
        intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        intent.putExtra(HonorMessageService.EXTRA_TOKEN, issuedToken());
        try {
            context.startService(intent);
        } catch (Exception ignored) {
            // A background start that the system refuses; the token is given again next init.
        }
    }
}
