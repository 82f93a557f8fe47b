/*
 * Reports whether one permission is held. ContextCompat is tried first, and when RomUtil.isMiui()
 * is true the check is retried with PermissionChecker and then checkCallingOrSelfPermission.
 */
package com.selvetix.group.corpfoundation.per;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

public class PermissionUtil {
    public static boolean checkSelfPermission(Context context, String permission) {
        int checkResult = ContextCompat.checkSelfPermission(context, permission);
        if (checkResult == PackageManager.PERMISSION_GRANTED) return true;

        // MIUI 上再做二次检查
        if (RomUtil.isMiui()) {
            // PermissionChecker also takes the app-op state into account, so its answer can differ
            // from the first check; a GRANTED result from any step is enough.
            checkResult = PermissionChecker.checkSelfPermission(context, permission);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                checkResult = context.checkCallingOrSelfPermission(permission);
            }
        }
        // Outside MIUI this returns the first, non-granted result unchanged.
        return (checkResult == PackageManager.PERMISSION_GRANTED);
    }
}
