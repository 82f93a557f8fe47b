/*
 * Handles Xiaomi push SDK callbacks. Only the registration result does more than log: on success
 * it stores the token with an "XM_" prefix through StorageUtil.savePushToken, which persists it
 * and broadcasts it to CtripPushMessageReceiver. The arrival, click and command callbacks only
 * log, and pass-through messages are ignored.
 */
package ctrip.android.pushsdkv2.receiver;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import ctrip.android.pushsdkv2.utils.StorageUtil;

import java.util.List;

public class XiaoMiPushReceiver extends PushMessageReceiver {
    private static final String TAG = "XiaoMiPushReceiver";

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        Log.e("pushdev", "onNotificationMessageArrived 2>" + miPushMessage.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        Log.e("pushdev", "onNotificationMessageClicked>" + miPushMessage.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Log.e("XiaoMiPushReceiver", miPushCommandMessage.getCommand());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String cmd = miPushCommandMessage.getCommand();
        String token = null;
        // The token is the first command argument. With no arguments it stays null, and the saved
        // value would be "XM_null".
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        if (arguments != null && arguments.size() > 0) {
            token = arguments.get(0);
        }
        if ("register".equals(cmd)) {
            // Only a zero result code stores the token; any other code saves nothing and sends no
            // broadcast.
            if (miPushCommandMessage.getResultCode() == 0L) {
                // 保存token并广播
                StorageUtil.savePushToken(context, "XM_" + token, "XM_");
                Log.e("XiaoMiPushReceiver", token);
            }
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
    }
}
