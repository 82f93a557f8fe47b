/*
 * Vendor push manager for Honor devices. The constructor initializes the Honor push client.
 * getPushToken requests the token asynchronously and saves it with the HN_ prefix when the
 * callback delivers a non-empty value.
 */
package ctrip.android.pushsdkv2.manager;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

import ctrip.android.pushsdkv2.PushClient;
import ctrip.android.pushsdkv2.utils.StorageUtil;
import ctrip.foundation.util.LogUtil;

public class HonorPushManager extends BasePushManager {
    private static final String TAG = "HonorPush";

    public HonorPushManager(Context context) {
        LogUtil.d(TAG, "HonorPushManager init!");
        HonorPushClient.getInstance().init(context, true);
    }

    @Override
    public void registerPush(Context context) {

    }

    @Override
    public void turnOnPush(Context context) {

    }

    @Override
    public void turnOffPush(Context context) {

    }

    @Override
    public String getPushToken(final Context context) {
        LogUtil.d(TAG, "getPushToken");
        try {
            // The token arrives later through this callback, so the empty string returned below
            // never holds it; only the callback stores it.
            HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
                @Override
                public void onSuccess(String token) {
                    if (!TextUtils.isEmpty(token)) {
                        StorageUtil.savePushToken(context, PushClient.HONOR_PREFIX + token, PushClient.HONOR_PREFIX);
                        LogUtil.d(TAG + "-onSuccess>", token);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorString) {
                    LogUtil.e(TAG, "honor get token failed code:" + errorCode + " reason:" + errorString);
                }

            });
        } catch (Exception e) {
            // Exceptions thrown while starting the request are logged and still lead to the empty
            // return.
            LogUtil.e(TAG, "honor get token failed!", e);
        }
        return "";
    }
}
