package ctrip.android.pushsdkv2.manager;

import android.content.Context;

/**
 * One vendor push channel, made by PushManagerFactory. Tokens are saved through
 * StorageUtil.savePushToken with the vendor's prefix, mostly from the vendor's callbacks, so
 * getPushToken may return "" while the token is still on its way.
 */
public abstract class BasePushManager {

    public abstract void registerPush(Context context);

    public abstract void turnOnPush(Context context);

    public abstract void turnOffPush(Context context);

    public abstract String getPushToken(Context context);
}
