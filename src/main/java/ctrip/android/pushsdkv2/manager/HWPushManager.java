/*
 * Vendor push manager for Huawei devices, using the HMS push library. The constructor turns on
 * automatic initialization of HMS messaging. The token helper fetches a token on a background
 * thread and stores it with the HW_ prefix, and the connection callbacks log failures.
 */
package ctrip.android.pushsdkv2.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;

import ctrip.android.pushsdkv2.PushClient;
import ctrip.android.pushsdkv2.utils.StorageUtil;

public class HWPushManager extends BasePushManager implements HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {
    private static final String TAG = "HWPushManager";
    private HuaweiApiClient hwApiClient;

    public HWPushManager(Context context) {
        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
    }

    /**
     * The token call runs on a new thread, so this method returns before any token is known, and
     * the result shows up only through StorageUtil.
     */
    private void getToken(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    //调用HmsInstanceId的getToken接口获取token
                    String appId = "your APP_ID";
                    String tokenScope = "HCM";
                    String token = HmsInstanceId.getInstance(context).getToken(appId, tokenScope);
                    Log.i(TAG, "get token: " + token);

                    //判断token是否为空，如果不为空则保存token
                    if (!TextUtils.isEmpty(token)) {
                        // The HW_ prefix is added to the stored value and also passed separately,
                        // in the same way as the other vendor managers.
                        StorageUtil.savePushToken(context, PushClient.HW_PREFIX + token, PushClient.HW_PREFIX);
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();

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
    public String getPushToken(Context context) {
        return "";
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A null result is skipped, so the error code is read only from a real failure object.
        if (connectionResult != null) {
            Log.e(TAG, "onConnectionFailed---errorCode=" + connectionResult.getErrorCode());
        }
    }
}
