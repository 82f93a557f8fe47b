/*
 * Runs Xiaomi push commands on an IntentService worker thread, which handles queued intents one at
 * a time. The action picks between registering with an app id and key, resuming push, or pausing
 * push. The registration result arrives asynchronously in
 * XiaoMiPushReceiver.onReceiveRegisterResult. A null intent, a null action or an unknown action
 * does nothing.
 */
package ctrip.android.pushsdkv2.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;

public class XMIntentService extends IntentService {

    public static final String XM_REGISTER_ACTION = "ctrip.android.view.pushv2.xiaomi.register";
    public static final String XM_TURN_ON_ACTION = "ctrip.android.view.pushv2.xiaomi.turnon";
    public static final String XM_TURN_OFF_ACTION = "ctrip.android.view.pushv2.xiaomi.turnoff";

    public XMIntentService() {
        super("XMIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (null != action) {
                if (action.equals(XM_REGISTER_ACTION)) {
                    String appId = intent.getStringExtra("appId");
                    String appKey = intent.getStringExtra("appKey");
                    // If either appId or appKey is missing or empty, registration is skipped, so
                    // no Xiaomi token is produced and no token broadcast follows.
                    if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                        MiPushClient.registerPush(getApplicationContext(), appId, appKey);
                    }
                }

                else if (action.equals(XM_TURN_ON_ACTION)) {
                    MiPushClient.resumePush(getApplicationContext(), null);
                }

                else if (action.equals(XM_TURN_OFF_ACTION)) {
                    MiPushClient.pausePush(getApplicationContext(), null);
                }
            }
        }
    }
}
