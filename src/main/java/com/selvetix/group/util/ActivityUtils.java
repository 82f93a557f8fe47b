package com.selvetix.group.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selvetix.group.corpfoundation.base.ActivityStack;

import java.util.HashMap;
import java.util.Map;

public class ActivityUtils {

    private static final Map<String, Integer> ACTIVITY_CODES = new HashMap<>();

    /**
     * Numbers the activities the package declares (in manifest order, from 1) so each has a
     * stable code for the session.
     */
    public static synchronized void initActivityCode(Context context) {
        ACTIVITY_CODES.clear();
        if (context == null) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                int code = 1;
                for (ActivityInfo activity : info.activities) {
                    ACTIVITY_CODES.put(activity.name, code++);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the app: finishes every activity on the stack, and the given one too.
     */
    public static void exitApp(Activity activity) {
        ActivityStack.Instance().finishAll();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
