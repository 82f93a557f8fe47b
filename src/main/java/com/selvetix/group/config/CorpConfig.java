/*
 * Holds process-wide mutable static settings and fixed key names shared across the app. Runtime
 * values such as the application context, home and push addresses, device numbers and cache paths
 * start as null or a default and are assigned by other code. The final strings act as preference
 * keys, intent extra names, file paths and app keys. Nothing here synchronizes reads or writes of
 * the mutable fields.
 */
package com.selvetix.group.config;

import android.content.Context;

public class CorpConfig {

	//todo destroy context
	public static Context appContext = null;
    public static String HOME_URL = null;
    public static String CORPSITES = null;
    public static String PUSH_TOKEN = null;
    public static String PUSH_URL = null;
    public static String WEBRESOURCE_FILE_PATH = null;
    public static String CACHE_FOLDER = null;
    public static String GLOBAL_DEVICE_NO = null;
    public static String GLOBAL_DEVICE_NO_TYPE = null;
    public static String KK = "YOUR_KK_KEY";
    public static final String WeiboKey = "YOUR_WEIBO_APP_KEY";
    public static final String WeChatKey = "YOUR_WECHAT_APP_ID";
    public static int PUSH_PORT;
    public static final String QQKey = "YOUR_QQ_APP_ID";
	public static final String INTENT_URL_TAB = "INTENT_URL_TAB";
	public static final String INTENT_SLIDE_FLAG = "INTENT_SLIDE_FLAG";
	public static final String SSO_INTENT_FLAG = "SSO_INTENT_FLAG";
    /**
     * The preference key under which CorpEngine saves the last-seen version name, which lets it
     * tell a fresh install from an update.
     */
    public static final String CORP_APP_VERSION = "corp_app_version";
    public static final String PRE_H5_CACHE_OFFLINE_VERSION = "pre_h5_cache_version";
    public static final String PREF_CUSTOM_RESOURCE = "PREF_CUSTOM_RESOURCE";
    public static final String PREF_COMPLETE_CORPSITES_INFO = "PREF_COMPLETE_CORPSITES_INFO";
    public static final String PREF_CACHED_CORPSITES_INFO = "PREF_CACHED_CORPSITES_INFO";
    public static final String PREF_DEVICE_NO_TYPE = "PREF_DEVICE_NO_TYPE";
    public static final String PREF_DEVICE_NO = "PREF_DEVICE_NO";
    public static final String PREF_IS_SERVICE_STARTED = "PREF_IS_SERVICE_STARTED";
    public static final String PUSH_INTENT_CHANNEL_FLAG = "PUSH_INTENT_CHANNEL_FLAG";
    public static final String PUSH_INTENT_LOCAL_FLAG = "PUSH_INTENT_LOCAL_FLAG";

    /**
     * Paths starting with "/" here and in NATIVE_STORAGE_FILE_PATH are meant to be appended to a
     * base directory held elsewhere.
     */
    public static final String HOME_URL_FILE_SETTING = "/ctripct/config.properties";
    public static final String SHIFT_LOCATION_TOKEN = "native/shift";
    /**
     * Mutable runtime flags and values with plain defaults; any code in the process can read or
     * overwrite them.
     */
    public static long downloadID = 0;
    public static boolean isCorp = true;
    public static boolean isWebViewCleanCahce = false;
    public static String SEARCH_CITY_URL;
    public static String webViewVersion;
    public static long sleepTime = 750;
    public static String loadingUrl;
    public static int GUIDE_TIMEOUT = 3000;

    public static final String NATIVE_STORAGE_FILE_PATH = "/nativeStorage.txt";
}
