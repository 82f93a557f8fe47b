/*
 * Static helpers that read facts about the running app from the system: the channel and version
 * name from package data, the current process name from the running-process list, and the activity
 * of the front task. getProcessName feeds isMainProcess and the other process checks, which
 * compare its result with the package name, alone or followed by a colon suffix. Some helpers take
 * a Context argument, while others use the one held by CorpContextHolder.
 */
package com.selvetix.group.corpfoundation.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selvetix.group.corpfoundation.base.CorpContextHolder;

import java.util.List;

/**
 * App 信息工具类
 */

public class AppInfoUtil {

    /**
     * Suffix that getVersionName removes when a version name ends with it.
     */
    private static final String VERSIONNAMEADDEDFORSAMSUNG = "ctch1";

    /**
     * 获取当前 App 的渠道标识
     *
     * @return 当前 App 的渠道标识
     */
    public static String getMarketChannel() {
        String code = "";
        try {
            PackageManager packageManager = CorpContextHolder.getContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(CorpContextHolder.getContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            // The channel is read as a string first; numeric meta-data values are stored as ints,
            // so a null string falls back to getInt, which gives 0 when the key is absent.
            Object value = applicationInfo.metaData.getString("CHANNEL_KEY");
            if (value == null) {
                code = String.valueOf(packageManager.getApplicationInfo(CorpContextHolder.getContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("CHANNEL_KEY"));
            } else {
                code = (String) value;
            }
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(code)) {
            // Example: package a.b with channel Store1 gives a.b.Store1, which is lowercased as a
            // whole to a.b.store1.
            String fullChannel = CorpContextHolder.getApplication().getPackageName() + "." + code;
            return fullChannel.toLowerCase();
        }
        return code;
    }

    public static String getProcessName(Context context) {
        // Finds this process's name by matching its pid in the running-process list. An empty
        // string means there was no list or no match, so callers can call equals on the result
        // without a null check.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningpps = mActivityManager.getRunningAppProcesses();
            if (runningpps != null)
                for (ActivityManager.RunningAppProcessInfo procInfo : runningpps) {
                    if (procInfo.pid == pid) {
                        return procInfo.processName;
                    }
                }
        }
        return "";
    }

    /**
     * 获取当前界面的 Activity
     */
    public static String getTopActivity(Activity context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the front one; a null or empty list gives null.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            return (runningTaskInfos.get(0).topActivity).toString();
        } else
            return null;
    }

    /**
     * 获取当前界面的 Activity 的名字
     */
    public static String getTopActivityName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            // getShortClassName drops the package prefix when the class lies inside the package,
            // giving a name such as .MainActivity.
            return (runningTaskInfos.get(0).topActivity).getShortClassName();
        } else
            return null;
    }

    public static String getVersionName(Context context) {
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();

            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            //有些手机在线升级会有一个后缀，这个时候需要把这个后缀过滤掉再去比较
            return pi.versionName.endsWith(VERSIONNAMEADDEDFORSAMSUNG) ? pi.versionName.replace(VERSIONNAMEADDEDFORSAMSUNG, "") : pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null is returned only when the package lookup or reading the version name throws.
        return null;
    }

    public static boolean isApkDebugable() {
        try {
            ApplicationInfo info = CorpContextHolder.getContext().getApplicationInfo();
            // Tests the debuggable bit in the application flags; any exception yields false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 判断 App 是否处于前台
     *
     * @return true：前台；false：后台
     */
    public static boolean isAppOnForeground() {
        ActivityManager manager = (ActivityManager) CorpContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = manager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals("ctrip.android.view")
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMainProcess(Context context) {
        String processName = getProcessName(context);
        // The main process is named after the package itself, while secondary processes carry a
        // colon suffix after it.
        return processName.equals(context.getPackageName());
    }

    public static boolean isPublicProductProcess(Context context) {
        boolean result = false;
        try {
            String processName = getProcessName(context);
            result = processName.equals(context.getPackageName() + ":publicproduct");
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    public static boolean isPushServiceProcess(Context context) {
        boolean result = false;
        try {
            String processName = getProcessName(context);
            result = processName.equals(context.getPackageName() + ":pushservice");
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    public static boolean isRomteProcess(Context context) {
        boolean result = false;
        try {
            String processName = getProcessName(context);
            // True for any of five secondary process suffixes, :pushservice and :publicproduct
            // included, so it overlaps the two checks above; an exception leaves the result false.
            if (processName.equals(context.getPackageName() + ":remote")
                    || processName.equals(context.getPackageName() + ":pushsdk.v1")
                    || processName.equals(context.getPackageName() + ":pushservice")
                    || processName.equals(context.getPackageName() + ":publicproduct")
                    || processName.equals(context.getPackageName() + ":cdexopt")
            ) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }
}
