/*
 * Static permission helpers: a plain check of several permissions, an app-op double check used for
 * Xiaomi devices, a manufacturer test, and requestPermissions, which either answers the callback
 * at once or hands off to PermissionActivity.start. checkWindowPermission is a bare overlay check
 * through Settings.
 */
package com.selvetix.group.corpfoundation.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {
    private static final String TAG = PermissionUtil.class.getSimpleName();

    /**
     * 检查多个权限，全部具有权限时返回true
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        if (context == null) {
            Log.w(TAG, "Can't check permissions for null context");
            return false;
        }

        // Example: an empty array returns false, so requestPermissions launches
        // PermissionActivity. Its onCreate then finishes on the empty list, and the callback is
        // never called.
        if (permissions.length < 1) {
            Log.w(TAG, "Can't check permissions for empty size");
            return false;
        }

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 通过 AppOpsManager 和 ContextCompat.checkSelfPermission 双重检查权限是否已授予
     */
    public static boolean doubleCheckPermissionGranted(
            @NonNull Context context,
            @NonNull String[] permissions
    ) {
        // A permission with no matching app-op gives an empty op and is skipped, so it passes
        // without any check.
        for (CharSequence permission : permissions) {
            String op = AppOpsManagerCompat.permissionToOp(permission.toString());
            if (!TextUtils.isEmpty(op)) {
                // noteProxyOp records an op use and returns its mode. Only MODE_IGNORED rejects
                // here; other modes fall through to the checkSelfPermission step.
                if (AppOpsManagerCompat.noteProxyOp(context, op, context.getPackageName())
                        == AppOpsManager.MODE_IGNORED) {
                    return false; // 权限被限制，直接返回false
                }
                // 再用 checkSelfPermission 确认
                if (ContextCompat.checkSelfPermission(context, permission.toString())
                        != PackageManager.PERMISSION_GRANTED) {
                    return false; // 权限没有授权，直接返回false
                }
            }
        }
        return true;
    }

    public static boolean isXiaoMiBrand() {
        // An exact, case-sensitive match on the manufacturer string.
        return Build.MANUFACTURER.equals("Xiaomi");
    }

    public static void requestPermissions(Context context, IPermissionCallBack callBack, RationaleType[] typeArray, String[] strings) {
        if (context == null) {
            Log.w(TAG, "Can't check permissions for null context");
            return;
        }
        // When everything is already granted, the callback runs at once on the caller's thread and
        // no activity is started.
        if (checkPermissions(context, strings)) {
            Log.w(TAG, "permissions has been granted");
            callBack.onPermissionsGranted(true, null);
        } else {
            PermissionActivity.start(context, strings, typeArray, callBack);
        }

    }

    public static boolean checkWindowPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

}
