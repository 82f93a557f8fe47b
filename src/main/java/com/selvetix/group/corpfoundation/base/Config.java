/*
 * Central store of static settings shared across the app: fixed server hosts, relative API paths,
 * preference file and key names, and mutable runtime values that other code assigns and reads
 * later. The mutable fields are plain statics, so each process has exactly one copy, which every
 * reader sees.
 */
package com.selvetix.group.corpfoundation.base;

public class Config {
    public static int Platform = 2;
    public static int Sync = 1;
    public static int Async = 1;

    public static final String HOST_UAT = "http://mdoc.uat.qa.travelhub-internal.example:8080/";

    public static final String HOST_PRO = "https://b2c.travelhub.example/";
    public static final String HOST_PRE = "https://b2c-pre.travelhub.example/";
    public static final String HOST_TEST = "https://b2ctest.travelhub.example/";
    public static final String HOST_TEST_new = "https://b2ctest-new.travelhub.example/";

    /**
     * Mutable selected host; PRODUCTION_URL, LAUNCH_URL and HOST_BASE_URL below stay null until
     * some code assigns them.
     */
    public static String PROD_HOST = HOST_PRO;//正式环境
    public static String PRODUCTION_URL = null;
    public static String LAUNCH_URL = null;
    public static String HOST_BASE_URL;


    public static final String BASE_URL = "corpApi/basic/";
    public static final String AD_DETAIL_URL = "ads/detail";
    public static final String BIND_PUSH_TOKEN_URL = "/Account/BindDevice";
    public static final String BIND_DEVICE = "mbUserLogin/saveDeviceInfo";
    public static final String UPLOAD_LOG_URL="basicData/appPrintLog";
    public static final String APP_VERSION = "basicData/appVersion";

    /**
     * Preference file and key names; renaming any of these strings leaves previously saved values
     * under the old name, where these constants no longer reach them.
     */
    public static final String PREF_NAME_debug_SWITCH_STATUS = "debug_switch_status";
    public static final String CURRENT_URL_KEY = "current_url_key";
    public static final String SWITCH_URLS_KEY = "switch_urls_share_pre_key";
    public static final String SWITCH_URLS_SHARED_PREF_NAME = "switch_urls_share_pref_name";
    public static final String KEY_LOCKURL = "isLock";
    public static final String KEY_ISCHECKED = "is_checked";
    public static final String KEY_LOG_SWITCH_STATUS = "log_switch_status";


    public static boolean LockURL = false;
    public static int ScreenWidth;
    public static int ScreenHeight;
    public static String PUSH_CHANNEL = "ctrip";
    public static String KEY_GET_PUSH = "PUSH_RECEIVED";
    /**
     * Null until assigned; MyContextWrapper.wrap leaves the configuration unchanged while this
     * language is null or empty.
     */
    public static String CURRENT_LANGUAGE ; //当前正在使用的语言
    public static String SYSTEM_LANGUAGE ;//设备当前的语言
    public static String LOG_SESSION;
    public static String HOME_PATH = "";
    public static int webViewHeight;
    public static int webViewWidth;
    public static final String SP_WEBVIEW_CACHE_KEY = "sp_webview_cache_key";
    /**
     * Format template with two %f placeholders, so it must go through String.format with two
     * numeric arguments before it is a usable address.
     */
    public static String googleConvertURL = "http://restapi.amap.com/v3/assistant/coordinate/convert?locations=%f,%f&key=YOUR_AMAP_KEY&coordsys=gps";
}
