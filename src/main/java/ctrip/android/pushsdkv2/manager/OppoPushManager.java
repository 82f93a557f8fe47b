/*
 * Vendor push manager for OPPO devices, built on the Heytap push library. The constructor reads
 * the app key and secret from manifest metadata, initializes the library and prepares a callback.
 * registerPush hands these values to the library, and the onRegister callback stores the resulting
 * token with the OP_ prefix. Turning push on and off maps to resume and pause.
 */
package ctrip.android.pushsdkv2.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import ctrip.android.pushsdk.PushLog;
import ctrip.android.pushsdkv2.PushClient;
import ctrip.android.pushsdkv2.utils.StorageUtil;

public class OppoPushManager extends BasePushManager {
    private static final String TAG = "OppoPushManager";
    private String appKey;
    private String appSecret;
    private ICallBackResultService callBackResultService;

    public OppoPushManager(final Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing metadata bundle or key throws here. The catch below logs it, leaves the
            // unread fields null and skips both init and the callback, so registerPush later
            // returns early.
            appKey = applicationInfo.metaData.getString("OPPO_APP_KEY").replace("OPPO_", "");
            appSecret = applicationInfo.metaData.getString("OPPO_APP_SECRET").replace("OPPO_", "");
            HeytapPushManager.init(context, true);
            callBackResultService = new ICallBackResultService() {
                @Override
                public void onRegister(int code, String token) {
                    PushLog.e(TAG, code + "onRegister:" + token);
                    // Only code 0 stores the token; any other code is just logged above.
                    if (code == 0) {
                        StorageUtil.savePushToken(context, PushClient.OP_PREFIX + token, PushClient.OP_PREFIX);
                    }

                }

                @Override
                public void onUnRegister(int i) {

                }

                @Override
                public void onError(int i, String s) {
                    PushLog.e(TAG, i + ">onError:" + s);
                }

                @Override
                public void onGetPushStatus(int i, int i1) {

                }

                @Override
                public void onGetNotificationStatus(int i, int i1) {

                }

                @Override
                public void onSetPushTime(int i, String s) {

                }

            };
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }


    @Override
    public String getPushToken(Context context) {
        // Always returns an empty string; a token reaches storage only through onRegister.
        HeytapPushManager.getRegister();
        return "";
    }

    @Override
    public void registerPush(Context context) {
        try {
            // Both values must be non-empty; if either is missing, the library is never called.
            if (TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(appKey)) {
                Log.e(TAG, "OPPO AppSecret or AppKey is null");
                return;
            }
            Log.e(TAG, "registerPush");
            HeytapPushManager.register(context, appKey, appSecret, callBackResultService);
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    @Override
    public void turnOnPush(Context context) {
        // Library exceptions in resume and pause are logged and swallowed, so a caller never sees
        // a failure.
        try {
            HeytapPushManager.resumePush();
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    @Override
    public void turnOffPush(Context context) {
        try {
            HeytapPushManager.pausePush();
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }


}
