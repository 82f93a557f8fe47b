// Stand-in for Xiaomi MiPush's com.xiaomi.mipush.sdk.MiPushClient (MiPush SDK; no registry serves
// it). The registration service is Xiaomi's, so this is a plain stand-in: on a device with the
// Xiaomi push service (package com.xiaomi.xmsf) registerPush issues a registration id of its own,
// kept for the app; the result of every command comes back the way the SDK delivers it, as a
// broadcast com.xiaomi.mipush.RECEIVE_MESSAGE to the app's PushMessageReceiver (result code 0 and
// the id, or a failure code when the push service is absent or appId/appKey are empty).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_RESUME_PUSH = "resume-push";
    public static final String COMMAND_PAUSE_PUSH = "pause-push";
    static final String RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND = "standin_command";
    static final String EXTRA_ARGUMENTS = "standin_arguments";
    static final String EXTRA_RESULT_CODE = "standin_result_code";
    private static final String PREFS = "standin_mipush";
    private static final long ERROR_SERVICE_UNAVAILABLE = 70000001L;
    private static final long ERROR_INVALID_ARGUMENT = 70000003L;

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            sendCommandResult(context, COMMAND_REGISTER, null, ERROR_INVALID_ARGUMENT);
            return;
        }
        if (!hasPushService(context)) {
            sendCommandResult(context, COMMAND_REGISTER, null, ERROR_SERVICE_UNAVAILABLE);
            return;
        }
        String regId = getRegId(context);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("regId", regId).commit();
        }
        sendCommandResult(context, COMMAND_REGISTER, regId, 0L);
    }

    public static void resumePush(Context context, String category) {
        setPaused(context, false, COMMAND_RESUME_PUSH);
    }

    public static void pausePush(Context context, String category) {
        setPaused(context, true, COMMAND_PAUSE_PUSH);
    }

    private static void setPaused(Context context, boolean paused, String command) {
        if (getRegId(context) == null) {
            sendCommandResult(context, command, null, ERROR_SERVICE_UNAVAILABLE);
            return;
        }
        prefs(context).edit().putBoolean("paused", paused).commit();
        sendCommandResult(context, command, null, 0L);
    }

    private static boolean hasPushService(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.xiaomi.xmsf", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void sendCommandResult(Context context, String command, String argument, long resultCode) {
        ArrayList<String> arguments = new ArrayList<>();
        if (argument != null) {
            arguments.add(argument);
        }
        Intent intent = new Intent(RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putStringArrayListExtra(EXTRA_ARGUMENTS, arguments);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
