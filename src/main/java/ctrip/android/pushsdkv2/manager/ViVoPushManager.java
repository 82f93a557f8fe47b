package ctrip.android.pushsdkv2.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

import ctrip.android.pushsdkv2.utils.StorageUtil;

/**
 * vivo channel: turning push on registers the device; on success (state 0) the registration id
 * is saved as "VI_" + id.
 */
public class ViVoPushManager extends BasePushManager {
    private static final String TAG = "ViVoPushManager";

    public ViVoPushManager(Context context) {
        try {
            PushClient.getInstance(context).initialize();
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    @Override
    public void registerPush(final Context context) {
        try {
            PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    if (state == 0) {
                        String regId = PushClient.getInstance(context).getRegId();
                        if (!TextUtils.isEmpty(regId)) {
                            StorageUtil.savePushToken(context, ctrip.android.pushsdkv2.PushClient.VI_PREFIX + regId,
                                    ctrip.android.pushsdkv2.PushClient.VI_PREFIX);
                        }
                    } else {
                        Log.e(TAG, "vivo turnOnPush failed, state=" + state);
                    }
                }
            });
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    @Override
    public void turnOnPush(Context context) {
        registerPush(context);
    }

    @Override
    public void turnOffPush(Context context) {
        try {
            PushClient.getInstance(context).turnOffPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    Log.d(TAG, "vivo turnOffPush state=" + state);
                }
            });
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
    }

    @Override
    public String getPushToken(Context context) {
        String regId = PushClient.getInstance(context).getRegId();
        return TextUtils.isEmpty(regId) ? "" : ctrip.android.pushsdkv2.PushClient.VI_PREFIX + regId;
    }
}
