/*
 * Vendor push manager for Xiaomi devices. The constructor reads the app id and key from manifest
 * metadata, with the XM_ prefix removed. Registration, turning on and turning off are each sent as
 * an Intent with its own action to XMIntentService. getPushToken reads the registration id
 * directly from the Xiaomi client.
 */
package ctrip.android.pushsdkv2.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;

import ctrip.android.pushsdkv2.service.XMIntentService;

public class XiaoMiPushManager extends BasePushManager {
    private static final String TAG = "XiaoMiPushManager";
    private String appId;
    private String appKey;

    public XiaoMiPushManager(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // For a value "XM_123", replace yields "123"; replace removes every occurrence, not
            // only a leading one. Missing metadata throws, is logged below and leaves the fields
            // null.
            appId = applicationInfo.metaData.getString("XIAOMI_APP_ID").replace("XM_", "");
            appKey = applicationInfo.metaData.getString("XIAOMI_APP_KEY").replace("XM_", "");
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    @Override
    public String getPushToken(Context context) {
        String regId = MiPushClient.getRegId(context);
        // A null or empty id is returned unchanged, so an unregistered client never yields a bare
        // XM_ prefix; otherwise "abc" becomes "XM_abc".
        return TextUtils.isEmpty(regId) ? regId : ctrip.android.pushsdkv2.PushClient.XM_PREFIX + regId;
    }

    @Override
    public void registerPush(Context context) {
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
            try {
                // startService can throw, so any Throwable here is caught and only logged, as in
                // the on and off methods below.
                Intent intent = new Intent(context, XMIntentService.class);
                intent.putExtra("appId", appId);
                intent.putExtra("appKey", appKey);
                intent.setAction("ctrip.android.view.pushv2.xiaomi.register");
                context.startService(intent);
            } catch (Throwable throwable) {
                Log.e(TAG, "XM register service start failed", throwable);
            }
        } else {
            // Registration is skipped when either manifest value could not be read.
            Log.e(TAG, "XM AppId or AppKey is null");
        }
    }

    @Override
    public void turnOnPush(Context context) {
        try {
            Intent intent = new Intent(context, XMIntentService.class);
            intent.setAction("ctrip.android.view.pushv2.xiaomi.turnon");
            context.startService(intent);
        } catch (Throwable throwable) {
            Log.e(TAG, "XM turn on service start failed", throwable);
        }
    }

    @Override
    public void turnOffPush(Context context) {
        try {
            Intent intent = new Intent(context, XMIntentService.class);
            intent.setAction("ctrip.android.view.pushv2.xiaomi.turnoff");
            context.startService(intent);
        } catch (Throwable throwable) {
            Log.e(TAG, "XM turn off service start failed", throwable);
        }

    }
}
