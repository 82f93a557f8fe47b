package com.selvetix.group.corpfoundation.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;

import java.util.List;
import java.util.UUID;

/**
 * Static device and app facts. While needBlock is true (until the user accepts the privacy
 * dialog, see BootPermissionManager) the identifying values - getUUID, getDevice, getDevString -
 * come back empty.
 */
public class DeviceUtils {

    public static volatile boolean needBlock = false;

    private static final String KEY_DEVICE_UUID = "device_uuid";

    private static Context context() {
        Context context = CorpConfig.appContext;
        return context != null ? context : CorpContextHolder.getContext();
    }

    /**
     * A random UUID made on first use and kept in the app's preferences, so it stays the same
     * until the app's data is cleared.
     */
    public static synchronized String getUUID() {
        if (needBlock) {
            return "";
        }
        String uuid = SharedPreferenceUtils.getString(KEY_DEVICE_UUID, "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferenceUtils.putString(KEY_DEVICE_UUID, uuid);
        }
        return uuid;
    }

    /**
     * Manufacturer and model, for example "Google Pixel 7".
     */
    public static String getDevice() {
        if (needBlock) {
            return "";
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Header-safe description of the device: "Android;<release>;<sdk>;<brand>;<model>", with every
     * character outside printable ASCII replaced by '_'.
     */
    public static String getDevString(Context context) {
        if (needBlock) {
            return "";
        }
        String raw = "Android;" + Build.VERSION.RELEASE + ";" + Build.VERSION.SDK_INT + ";"
                + Build.BRAND + ";" + Build.MODEL;
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            sb.append(c >= 0x20 && c < 0x7f ? c : '_');
        }
        return sb.toString();
    }

    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The installed versionName, or "" when it cannot be read.
     */
    public static String getVersionName() {
        PackageInfo info = packageInfo(context());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The installed versionCode, or 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) info.getLongVersionCode();
        }
        return info.versionCode;
    }

    public static String getPackageName() {
        return context().getPackageName();
    }

    public static int getDisplayWidth() {
        return context().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight() {
        return context().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isCameraEnabled(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSDCardReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isScreenOn(PowerManager manager) {
        return manager != null && manager.isInteractive();
    }

    /**
     * True when this app's process is the foreground one.
     */
    public static boolean isOnForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (packageName.equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return manager != null && manager.isKeyguardLocked();
    }

    /**
     * Records a language choice and makes it Config.CURRENT_LANGUAGE. A system language
     * (isSystemLanguage true, at start) is stored as "sys_language" and yields to a language the
     * page chose earlier ("app_language"); a page's choice is stored as "app_language" and wins.
     * Returns true when CURRENT_LANGUAGE changed. Empty languages are ignored.
     */
    public static boolean shouldUpdateAppLanguage(String language, boolean isSystemLanguage) {
        if (TextUtils.isEmpty(language)) {
            return false;
        }
        String target;
        if (isSystemLanguage) {
            SharedPreferenceUtils.putString("sys_language", language);
            String appLanguage = SharedPreferenceUtils.getString("app_language", null);
            target = TextUtils.isEmpty(appLanguage) ? language : appLanguage;
        } else {
            SharedPreferenceUtils.putString("app_language", language);
            target = language;
        }
        boolean changed = !target.equals(Config.CURRENT_LANGUAGE);
        Config.CURRENT_LANGUAGE = target;
        return changed;
    }
}
