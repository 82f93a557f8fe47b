// Stand-in for the Alipay share SDK's com.alipay.share.sdk.openapi.APAPIFactory (libapshare; no
// registry serves it). The handle it makes answers isZFBAppInstalled from PackageManager.
package com.alipay.share.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public class APAPIFactory {
    public static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    private APAPIFactory() {
    }

    public static IAPApi createZFBApi(Context context, String appId) {
        return new APApiImpl(context, appId);
    }

    private static class APApiImpl implements IAPApi {
        private final Context context;
        private final String appId;

        APApiImpl(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isZFBAppInstalled() {
            if (context == null) {
                return false;
            }
            try {
                context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
