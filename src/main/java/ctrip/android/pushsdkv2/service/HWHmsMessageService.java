/*
 * Handles HMS push callbacks. New tokens are saved with an "HW_" prefix through
 * StorageUtil.savePushToken, which persists and broadcasts them. Messages that carry a
 * notification are forwarded as the brand broadcast that CtripPushMessageReceiver parses in
 * handleHuaweiMessage. Token errors are only logged.
 */
package ctrip.android.pushsdkv2.service;

import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import ctrip.android.pushsdk.PushLog;
import ctrip.android.pushsdkv2.utils.StorageUtil;

public class HWHmsMessageService extends HmsMessageService {
    private static final String TAG = "HWHmsMessageService";

    @Override
    public void onNewToken(String token, Bundle bundle) {
        super.onNewToken(token, bundle);
        PushLog.e(TAG, "onNewToken>" + token);
        // A null token is skipped, so no "HW_null" value is stored.
        if (token != null) {
            StorageUtil.savePushToken(getApplicationContext(), "HW_" + token, "HW_");
        }
    }

    // 收到带通知的消息时，以品牌消息广播转发
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (null != remoteMessage && null != remoteMessage.getNotification()) {
            Intent intent = new Intent();
            // Limiting the broadcast to this package keeps the message inside the app's own
            // receivers.
            intent.setPackage(getPackageName());
            intent.setAction("ctrip.android.push.brand.MESSAGE");
            // These extra keys and the "huawei" value must match what CtripPushMessageReceiver
            // reads, or the message is silently dropped there.
            intent.putExtra("message", remoteMessage);
            intent.putExtra("brand", "huawei");

            sendBroadcast(intent);
        }
    }

    @Override
    public void onTokenError(Exception e, Bundle bundle) {
        super.onTokenError(e, bundle);
        // 获取token失败回调
        PushLog.e(TAG, "onTokenError>" + e);
    }
}
