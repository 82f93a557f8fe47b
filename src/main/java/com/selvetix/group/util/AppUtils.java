package com.selvetix.group.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebStorage;

import androidx.core.content.ContextCompat;

import com.amap.api.maps2d.model.LatLng;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.leoma.model.ContactBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * App-level helpers: device number, versions, user agents, screen size, caches, permissions.
 */
public class AppUtils {

    /**
     * Appended to the system and WebView user agents so the app's pages and server can tell the
     * app from a browser.
     */
    private static final String UA_APP_MARK = "SelvetixCorp_Android";

    public static final String DEVICE_NO_TYPE_ANDROID_ID = "ANDROID_ID";
    public static final String DEVICE_NO_TYPE_UUID = "UUID";

    /**
     * The emulator / broken-build ANDROID_ID that many devices share.
     */
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /**
     * The name of the process with this pid, or "" when it is not found.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == pid) {
                        return process.processName;
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pid == android.os.Process.myPid()) {
            String name = android.app.Application.getProcessName();
            return name == null ? "" : name;
        }
        return "";
    }

    /**
     * The device number sent to the server: the ANDROID_ID when the device has a usable one,
     * otherwise a random UUID. Made once and kept in preferences with its type (getDeviceNOType).
     */
    public static synchronized String getDeviceNO(Context context) {
        String deviceNo = SharedPreferenceUtils.getString(CorpConfig.PREF_DEVICE_NO, "");
        if (!TextUtils.isEmpty(deviceNo)) {
            return deviceNo;
        }
        String type;
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(androidId) && !BAD_ANDROID_ID.equals(androidId)) {
            deviceNo = androidId;
            type = DEVICE_NO_TYPE_ANDROID_ID;
        } else {
            deviceNo = UUID.randomUUID().toString().replace("-", "");
            type = DEVICE_NO_TYPE_UUID;
        }
        SharedPreferenceUtils.putString(CorpConfig.PREF_DEVICE_NO, deviceNo);
        SharedPreferenceUtils.putString(CorpConfig.PREF_DEVICE_NO_TYPE, type);
        return deviceNo;
    }

    /**
     * ANDROID_ID or UUID: where getDeviceNO's number came from; "" before it was made.
     */
    public static String getDeviceNOType() {
        return SharedPreferenceUtils.getString(CorpConfig.PREF_DEVICE_NO_TYPE, "");
    }

    /**
     * The installed versionName, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String appMark() {
        return UA_APP_MARK + "_" + getVersionName(CorpConfig.appContext);
    }

    /**
     * The WebView's own user agent with the app mark appended.
     */
    public static String getUserAgent(WebSettings settings) {
        String ua = settings.getUserAgentString();
        if (TextUtils.isEmpty(ua)) {
            ua = getSystemUA();
        }
        return ua + " " + appMark();
    }

    /**
     * The user agent of the app's own HTTP calls: the system HTTP agent with the app mark, reduced
     * to printable ASCII so it is a valid header value.
     */
    public static String getCommonUA() {
        String ua = getSystemUA() + " " + appMark();
        StringBuilder sb = new StringBuilder(ua.length());
        for (int i = 0; i < ua.length(); i++) {
            char c = ua.charAt(i);
            sb.append(c >= 0x20 && c < 0x7f ? c : '_');
        }
        return sb.toString();
    }

    private static String getSystemUA() {
        String agent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(agent)) {
            agent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return agent;
    }

    /**
     * Fills Config.ScreenWidth/ScreenHeight with the activity's display size in pixels.
     */
    public static void generateScreenInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Config.ScreenWidth = metrics.widthPixels;
        Config.ScreenHeight = metrics.heightPixels;
    }

    /**
     * Whether the app holds the runtime permission.
     */
    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(CorpConfig.appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            CorpConfig.appContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The file path behind a file:// or content:// URI (MediaStore's data column), or null.
     */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = CorpConfig.appContext.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The picture at url, decoded at the largest power-of-two reduction that still covers
     * width x height. Null when it cannot be fetched or decoded. Blocks: call off the UI thread.
     */
    public static Bitmap getWebImg(String url, float width, float height) {
        byte[] data = download(url);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        if (width > 0 && height > 0 && options.outWidth > 0 && options.outHeight > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] download(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return org.apache.commons.io.IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The web pages' cache (WebView's disk cache and app_webview data), in KB.
     */
    public static long getH5CacheSize() {
        long bytes = 0;
        for (File dir : h5CacheDirs()) {
            bytes += folderSize(dir);
        }
        return bytes / 1024;
    }

    /**
     * The app's file cache (CorpConfig.CACHE_FOLDER), in KB.
     */
    public static long getFileCacheSize() {
        if (TextUtils.isEmpty(CorpConfig.CACHE_FOLDER)) {
            return 0;
        }
        return folderSize(new File(CorpConfig.CACHE_FOLDER)) / 1024;
    }

    /**
     * Fresco's disk caches (see FrescoInit), in KB.
     */
    public static long getImageCaheSize() {
        Context context = CorpConfig.appContext;
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return (folderSize(new File(base, "ImagePipeLine")) + folderSize(new File(base, "SmallImagePipeLine"))) / 1024;
    }

    /**
     * Removes the web pages' cached files and their web storage. Call on the UI thread (WebStorage).
     */
    public static void deleteH5CacheFile() {
        for (File dir : h5CacheDirs()) {
            deleteRecursively(dir);
        }
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static File[] h5CacheDirs() {
        Context context = CorpConfig.appContext;
        File dataDir = context.getCacheDir().getParentFile();
        return new File[]{
                new File(context.getCacheDir(), "WebView"),
                new File(context.getCacheDir(), "org.chromium.android_webview"),
                new File(dataDir, "app_webview")
        };
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Great-circle distance between two coordinates in metres (haversine, mean earth radius).
     */
    public static double straightLineDistanceBetweenTwoPosition(LatLng from, LatLng to) {
        double earthRadius = 6371008.8;
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * earthRadius * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * What the page gets from H5CommonPlugin.getDeviceInfo(): device, app and screen facts as a
     * JSON object.
     */
    public static JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("platform", "android");
            info.put("deviceId", DeviceUtils.getUUID());
            info.put("deviceNo", CorpConfig.GLOBAL_DEVICE_NO == null ? "" : CorpConfig.GLOBAL_DEVICE_NO);
            info.put("deviceNoType", CorpConfig.GLOBAL_DEVICE_NO_TYPE == null ? "" : CorpConfig.GLOBAL_DEVICE_NO_TYPE);
            info.put("brand", Build.BRAND);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("osVersion", DeviceUtils.getReleaseVersion());
            info.put("sdkInt", Build.VERSION.SDK_INT);
            info.put("appIdentifier", CorpConfig.appContext.getPackageName());
            info.put("appVersion", getVersionName(CorpConfig.appContext));
            info.put("versionCode", DeviceUtils.getVersionCode(CorpConfig.appContext));
            info.put("screenWidth", Config.ScreenWidth);
            info.put("screenHeight", Config.ScreenHeight);
            info.put("language", Config.CURRENT_LANGUAGE == null ? "" : Config.CURRENT_LANGUAGE);
            info.put("pushToken", CorpConfig.PUSH_TOKEN == null ? "" : CorpConfig.PUSH_TOKEN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Orders contacts by sort key (their initial): letters A-Z first, anything else ("#") after,
     * then by name.
     */
    public static class SortContactListComparator implements Comparator<ContactBean> {
        @Override
        public int compare(ContactBean a, ContactBean b) {
            String ka = a.getSortKey() == null ? "" : a.getSortKey().toUpperCase();
            String kb = b.getSortKey() == null ? "" : b.getSortKey().toUpperCase();
            boolean la = isLetterKey(ka);
            boolean lb = isLetterKey(kb);
            if (la != lb) {
                return la ? -1 : 1;
            }
            int byKey = ka.compareTo(kb);
            if (byKey != 0) {
                return byKey;
            }
            String na = a.getName() == null ? "" : a.getName();
            String nb = b.getName() == null ? "" : b.getName();
            return na.compareTo(nb);
        }

        private static boolean isLetterKey(String key) {
            return !key.isEmpty() && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z';
        }
    }
}
