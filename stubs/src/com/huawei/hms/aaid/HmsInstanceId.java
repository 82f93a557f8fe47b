// Stand-in for Huawei HMS push's com.huawei.hms.aaid.HmsInstanceId (no registry serves the HMS
// SDK). The token service is Huawei's, so this is a plain stand-in: on a device with HMS Core
// (package com.huawei.hwid) it issues a token of its own, kept for the app; elsewhere getToken
// fails with ApiException as the SDK does without HMS Core.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private static final String PREFS = "standin_hms_push";
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (!isHmsCoreAvailable(context)) {
            throw new ApiException("HMS Core is not available on this device");
        }
        return issuedToken(context);
    }

    /** HMS Core is the package com.huawei.hwid. */
    public static boolean isHmsCoreAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The token this stand-in issued to the app, made once and kept. */
    public static String issuedToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
