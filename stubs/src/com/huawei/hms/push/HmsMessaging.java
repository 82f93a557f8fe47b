// Stand-in for Huawei HMS push's com.huawei.hms.push.HmsMessaging (no registry serves the HMS
// SDK). With auto-init on, the SDK obtains the token itself and delivers it to the app's
// HmsMessageService (action com.huawei.push.action.MESSAGING_EVENT) through onNewToken; this
// stand-in does the same with the token HmsInstanceId issues, only when HMS Core is present.
package com.huawei.hms.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.huawei.hms.aaid.HmsInstanceId;

import java.util.List;

public class HmsMessaging {
    public static final String MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";
    private final Context context;

    private HmsMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging(context);
    }

    public void setAutoInitEnabled(boolean enabled) {
        if (!enabled || !HmsInstanceId.isHmsCoreAvailable(context)) {
            return;
        }
        Intent intent = new Intent(MESSAGING_EVENT);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return;
        }
        intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        intent.putExtra(HmsMessageService.EXTRA_TOKEN, HmsInstanceId.issuedToken(context));
        try {
            context.startService(intent);
        } catch (Exception ignored) {
            // A background start that the system refuses; the token is asked for again next start.
        }
    }
}
