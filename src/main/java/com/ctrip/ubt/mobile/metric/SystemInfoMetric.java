/*
 * Collects device, app, OS and network facts for the analytics agent and keeps most of them in
 * static volatile fields, so each is looked up once per process. getSystemInfo merges the maps
 * from getAppInfo, getBuilderInfo and getDeviceInfo with carrier, network type, locale, device id,
 * root and emulator flags into one map. createReqUserAgentString builds a request user-agent from
 * the app map. Caches are filled without locking, so two threads racing on a first call may each
 * compute a value, and the last write stays. Lookups that fail or come back empty mostly leave
 * their cache unset, so a later call tries again.
 */
package com.ctrip.ubt.mobile.metric;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ctrip.ubt.mobile.common.Constant;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.mobile.util.StringUtil;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("unchecked")
public class SystemInfoMetric {
    public static final String LOG_TAG = "UBTMobileAgent-SystemInfoMetric";

    /**
     * These are the keys under which values are stored in the returned maps. getSystemInfo merges
     * every map into one, so the keys must stay distinct.
     */
    public static final String SYSTEM_VERSION = "osver";
    public static final String SDK_VERSION = "sdkver";
    public static final String APP_PACKAGE_NAME = "pkg";
    public static final String APP_VERSION_NAME = "appver";
    public static final String MODEL = "model";
    public static final String SCREEN_SIZE = "screen";
    public static final String MANUFACTURER = "mfr";
    public static final String MAC = "mac";
    public static final String TIME_ZONE = "timezone";
    public static final String CARRIER = "carrier";
    public static final String ACCESS = "access";
    public static final String LANG = "lang";
    public static final String IMEI = "imei";

    /**
     * These are per-process caches: null, the empty literal or, for rootState below,
     * ROOT_UNDEFINED means the value has not been looked up yet.
     */
    private volatile static Map<String, String> systemInfo = null;
    private volatile static Map<String, String> deviceInfo = null;
    private volatile static Map<String, String> appInfo = null;
    private volatile static Map<String, String> builderInfo = null;
    private volatile static DisplayMetrics displayMetrics = null;
    private volatile static String ProvidersName = "";
    private volatile static Boolean isEmulatorDevice = null;
    private volatile static String mac = "";
    private volatile static String imeiValue = "";

    /**
     * Builds a value of the form package/version Android SDK/2.7.0; for example, package
     * com.example and version 1.0 give "com.example/1.0 Android SDK/2.7.0".
     */
    public static String createReqUserAgentString(Context context) {
        String appPackage = "", appVersion = "";
        Map<String,String> appInfoMap = getAppInfo(context);
        // getAppInfo returns null when the package lookup failed; the get call then throws, the
        // catch keeps both parts as empty strings, and the result is "/ Android SDK/2.7.0".
        try {
            appPackage = appInfoMap.get(APP_PACKAGE_NAME);
            appVersion = appInfoMap.get(APP_VERSION_NAME);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The same SDK version literal is written again in getBuilderInfo, so changing only one
        // makes the user agent and the sdkver key disagree.
        return String.format("%s/%s Android SDK/%s", appPackage, appVersion, "2.7.0");
    }

    public static int getAndroidAPILevel() {
        int apiLevel = 0;
        try {
            apiLevel = Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return apiLevel;
    }

    /**
     * Caches the package name and version only when the lookup succeeds. On an exception or a null
     * PackageInfo it returns null, and the next call looks up again.
     */
    public static Map<String, String> getAppInfo(Context context) {
        if (appInfo == null) {
            Map<String, String> result = new HashMap<String, String>();
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_ACTIVITIES);

                if (pi != null) {
                    String appVersion = pi.versionName;
                    // A missing versionName is stored as the text "null" rather than a null value,
                    // so the cached map holds a string for this key.
                    if (appVersion == null) {
                        appVersion = "null";
                    }

                    result.put(APP_PACKAGE_NAME, pi.packageName);
                    result.put(APP_VERSION_NAME, appVersion);
                    appInfo = result;
                }
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG,
                        "getAppInfo exception." + e.getMessage(), e);
            }
        }

        return appInfo;
    }

    /**
     * Returns the default locale's string form, such as "en_US"; the context is not used.
     */
    private static String getLang(Context context){
        return Locale.getDefault().toString();
    }

    /**
     * Filled once from Build fields and the hard-coded SDK version; the context is not used.
     */
    public static Map<String, String> getBuilderInfo(Context context) {

        if (builderInfo == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(SYSTEM_VERSION, Build.VERSION.RELEASE);
            map.put(SDK_VERSION, "2.7.0");
            map.put(MODEL, Build.MODEL);
            map.put(MANUFACTURER, Build.MANUFACTURER);

            builderInfo = map;
        }
        return builderInfo;
    }

    /**
     * Screen size is written as width*height in pixels, e.g. 1080*1920. Calling getMacAddress here
     * also fills the shared mac field. There is no catch, so a failure in the display or Wi-Fi
     * lookup reaches the caller and deviceInfo stays null.
     */
    public static Map<String, String> getDeviceInfo(Context context) {
        if (deviceInfo == null) {
            Map<String, String> deviceInfo1 = new HashMap<String, String>();
            DisplayMetrics displaymetircs = getDisplayMetrics(context);
            StringBuilder stringBuilder = new StringBuilder().append(displaymetircs.widthPixels).append("*")
                    .append(displaymetircs.heightPixels);
            String screenSize = new String(stringBuilder);
            deviceInfo1.put(SCREEN_SIZE, screenSize);
            mac = getMacAddress(context);
            deviceInfo1.put(MAC, mac);
            deviceInfo = deviceInfo1;
        }

        return deviceInfo;
    }

    /**
     * The metrics are read once and kept, so a later change such as rotation does not show in the
     * cached width and height.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        if(displayMetrics == null){
            DisplayMetrics displayMetrics1 = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics1);
            displayMetrics = displayMetrics1;
        }
        return displayMetrics;
    }

    private static String getUnNullString(String str) {
        return StringUtil.emptyOrNull(str) ? "" : str;
    }

    /**
     * Only a non-empty mac counts as cached. A null address from the Wi-Fi connection info stores
     * "", so the lookup repeats on the next call.
     */
    public static String getMacAddress(Context context) {
        if (mac == null || mac.length() < 1) {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiMan.getConnectionInfo();
            String content = wInfo.getMacAddress();
            if (content != null) {
                mac = content;
            } else {
                mac = "";
            }
        }
        return mac;
    }

    /**
     * Shares the mac field with getMacAddress. A cached value equal to this fixed address is also
     * replaced by searching the network interfaces.
     */
    public static String getMacAddressAboveSDK23() {
        if (StringUtil.emptyOrNull(mac) || mac.equalsIgnoreCase("02:00:00:00:00:00")) {
            String str = "";
            try {
                Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
                while (nis.hasMoreElements()) {
                    NetworkInterface intf = nis.nextElement();
                    byte[] macBytes = intf.getHardwareAddress();
                    if (macBytes == null || macBytes.length == 0) continue;
                    StringBuilder res = new StringBuilder();
                    // Each byte becomes two upper-case hex digits and a colon, so bytes 0x1A and
                    // 0x2B give "1A:2B:" before the trailing colon is removed.
                    for (byte b: macBytes) {
                        res.append(String.format("%02X:", b));
                    }

                    if (res.length() > 0) {
                        res.deleteCharAt(res.length() - 1);
                    }
                    String address = res.toString();
                    // only the wlan0 / eth0 interface address is used
                    if (intf.getName().startsWith("wlan0") || intf.getName().startsWith("eth0")) {
                        str = address;
                        break;
                    }
                }

            } catch (SocketException e) {
                LogCatUtil.e("getMacAddressAboveSDK23", e.getMessage());
            }
            // If no interface matched or the enumeration failed, str is still empty, so mac
            // becomes "" and a later call searches again.
            mac = str;
        }
        return mac;
    }

    /**
     * Maps the NetworkUtil code to a label. A code outside the six listed constants returns null,
     * which getSystemInfo stores as the access value.
     */
    public static String getNetType(Context context) {
        String access = null;
        int netType = NetworkUtil.getNetworkType(context);
        if (netType == Constant.NET_TYPE_WIFI) {
            access = "wifi";
        } else if (netType == Constant.NET_TYPE_3G) {
            access = "3G";
        } else if (netType == Constant.NET_TYPE_2G) {
            access = "2G";
        } else if (netType == Constant.NET_TYPE_4G) {
            access = "4G";
        } else if (netType == Constant.NET_TYPE_OTHER) {
            access = "other";
        } else if (netType == Constant.NET_TYPE_NONE) {
            access = "none";
        }
        return access;
    }

    public static String getProvidersName(Context context) {
        // This compares references, not contents. The initial value and the fallback operator are
        // the same interned empty literal, so when no prefix matches, the lookup is repeated on
        // the next call.
        if (ProvidersName == "") {
            // Returns the unique subscriber ID, for example, the IMSI for a
            // GSM phone.
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String IMSI = getTelePhoneIMSI(context);
            String operator = "";
            // The IMSI is matched by its leading five characters. An empty IMSI, from a missing
            // service or a SecurityException, matches none and gives an empty operator.
            if (IMSI != null) {
                if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
                        || IMSI.startsWith("46007") || IMSI.startsWith("46020")) {
                    // 中国移动
                    operator = "中国移动";
                } else if (IMSI.startsWith("46001") || IMSI.startsWith("46006")) {
                    operator = "中国联通";
                } else if (IMSI.startsWith("46003") || IMSI.startsWith("46005")
                        || IMSI.startsWith("46011")) {
                    operator = "中国电信";
                }
            }

            ProvidersName = operator;
        }

        return ProvidersName;
    }

    /**
     * Keys are added in order, and later puts overwrite earlier ones, so the app, builder and
     * device maps must not reuse the os or timezone keys.
     */
    public static Map<String, String> getSystemInfo(Context context) {
        if (systemInfo == null) {

            Map<String, String> result = new HashMap<String, String>();
            try {
                result.put("os", "Android");
                result.put(TIME_ZONE, TimeZone.getDefault().getID());
                result.putAll(getAppInfo(context));
                result.putAll(getBuilderInfo(context));
                result.putAll(getDeviceInfo(context));
                result.put(CARRIER, getProvidersName(context));
                result.put(ACCESS, getNetType(context));
                result.put(LANG, getLang(context));
                // getTelePhoneIMEI may return null, which HashMap accepts as a value.
                result.put(IMEI, getTelePhoneIMEI(context));
                // The root and emulator flags are stored as the text "true" or "false".
                result.put("root",String.valueOf(isRoot()));
                result.put("emu",String.valueOf(isEmulator(context)));
                systemInfo = result;
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG,
                        "getSystemInfo exception." + e.getMessage(), e);
                // Whatever was filled before an exception is returned but not cached, so the next
                // call tries again.
                return result;
            }

        }

        return systemInfo;
    }

    /**
     * Uses a reference test against the empty literal. A SecurityException or other failure leaves
     * "", and the next call retries. A null device id is stored as null and, being different from
     * "", is returned unchanged from then on.
     */
    public static String getTelePhoneIMEI(Context context) {
        if (imeiValue == "") {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    imeiValue = tm.getDeviceId();
                } else {
                    imeiValue = "";
                }
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG,
                        "getTelePhoneIMEI exception." + e.getMessage(), e);
            }
        }
        return imeiValue;
    }


    /**
     * Not cached. A missing service or a SecurityException gives an empty string; otherwise the
     * subscriber id passes through getUnNullString, and any other exception reaches the caller.
     */
    public static String getTelePhoneIMSI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                return getUnNullString(tm.getSubscriberId());
            } catch (SecurityException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * The first answer is cached in isEmulatorDevice, including false after any exception, so
     * later calls skip every check.
     */
    public static boolean isEmulator(Context context) {
        if (isEmulatorDevice != null) {
            return isEmulatorDevice.booleanValue();
        }

        boolean ret = false;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();

            // A null or all-zero device id together with no subscriber id counts as an emulator
            // before any Build field is checked.
            if ((imei == null || imei.equals("000000000000000"))
                    && StringUtil.emptyOrNull(getTelePhoneIMSI(context))) {
                isEmulatorDevice = Boolean.TRUE;
                return isEmulatorDevice.booleanValue();
            }

            // Otherwise, a single match on any of these model, brand, manufacturer, product,
            // fingerprint or hardware tests is enough to give true.
            if (Build.MODEL.equals("sdk")
                    || Build.MODEL.equals("google_sdk")
                    || Build.BRAND.equals("generic")
                    || Build.BRAND.equals("generic_x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || Build.PRODUCT.contains("vbox")
                    || "sdk".equals(Build.PRODUCT)
                    || "sdk_x86".equals(Build.PRODUCT)
                    || Build.FINGERPRINT.contains("generic")
                    || "goldfish".equals(Build.HARDWARE)) {
                ret = true;
            }

            isEmulatorDevice = ret;
        } catch (Exception e) {
            isEmulatorDevice = Boolean.FALSE;
        }

        return isEmulatorDevice.booleanValue();
    }

    /**
     * rootState holds one of these three constants; ROOT_UNDEFINED means the file check has not
     * run yet.
     */
    private static final int ROOT_UNDEFINED = 2;
    private static final int ROOT_EXIST = 1;
    private static final int ROOT_NOT_EXIST = 0;
    private volatile static int rootState = ROOT_UNDEFINED;

    public static boolean isRoot() {
        if (rootState != ROOT_UNDEFINED) {
            return rootState != ROOT_NOT_EXIST;
        }
        // Looks for an su file in each directory in order. For example, an existing
        // /system/xbin/su sets ROOT_EXIST and returns true without checking the remaining
        // directories.
        String[] paths = new String[]{"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String path : paths) {
                if (new File(path + "su").exists()) {
                    rootState = ROOT_EXIST;
                    return true;
                }
            }
        } catch (Exception e) {
            // a failed check counts as not rooted
        }

        // Also reached after an exception, so a failed check is cached as not rooted.
        rootState = ROOT_NOT_EXIST;
        return false;
    }

    /**
     * A private constructor, because every member is static.
     */
    private SystemInfoMetric() {
    }
}
