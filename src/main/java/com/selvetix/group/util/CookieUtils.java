package com.selvetix.group.util;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.utils.IOUtils;
import com.selvetix.group.leoma.model.HomeLocationBean;

import java.util.ArrayList;

/**
 * 客户端Cookie工具类
 */
public class CookieUtils {

    private static final String TAG = CookieUtils.class.getSimpleName();
    private static CookieManager cookieManager = CookieManager.getInstance();
    private static CookieSyncManager cookieSyncManager;

    static {
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        // Runs at class load, so CorpConfig.appContext must already be set when the class is first
        // touched.
        cookieSyncManager = CookieSyncManager.createInstance(CorpConfig.appContext);
    }

    /**
     * 获取homeLocation的cookie
     */
    public static String getHomeLocationCookie() {
        // getCookie joins all name=value pairs stored for the URL with "; ", or gives null when
        // there are none; null is handed to the caller unchanged.
        String cookie = cookieManager.getCookie(Config.PRODUCTION_URL);
        CorpLog.e("getHomeLocationCookie", "HomeLocation is " + Config.PRODUCTION_URL + (cookie == null ? " cookie is null" : cookie));
        return cookie;
    }

    /**
     * 获取当前的本地的token值
     */
    public static String getTokenValue() {
        String cookie = getCookiesByUrl(Config.PRODUCTION_URL);
        if (TextUtils.isEmpty(cookie))
            return "";
        // Pairs are split on ';' and each pair on '='; for "a=1; token=xy" the second pair trims
        // to "token" and "xy" is returned. Only the text between the first and second '=' is
        // taken, and a pair such as "token=" with nothing after it is skipped.
        String[] cookies = cookie.split(";");
        for (String itemCookie : cookies) {
            String[] values = itemCookie.split("=");
            if (!IOUtils.isArrayEmpty(values) && values.length >= 2 && values[0].trim().equals("token")) {
                if (values[1].length() > 0) return values[1];
            }
        }
        // Reached when no non-empty token pair exists; callers get "" rather than null in that
        // case.
        CorpLog.i(TAG, "isLogin: not login");
        return "";
    }

    /**
     * 移除所有Cookie
     */
    public static void removeAllCookie() {
        // Clears cookies for every domain, not only the home location, and flush writes the
        // emptied store to disk.
        cookieManager.removeAllCookie();
        cookieManager.flush();
    }

    /**
     * 将包含指定key的cookie替换为key=value并同步
     */
    public static void removeCookie(String key, String value) {
        String oldCookie = getHomeLocationCookie();
        if (TextUtils.isEmpty(oldCookie))
            return;
        String[] cookies = oldCookie.split(";");
        String foundKey = "";
        // Substring match on the whole segment, and a later match overwrites an earlier one. For
        // key "token" and "a=1; token=old", the segment " token=old" is found and the string
        // becomes "a=1;token=new".
        for (String cookie : cookies) {
            if (cookie.contains(key))
                foundKey = cookie;
        }
        // With no match the cookie string is synced unchanged.
        if (!TextUtils.isEmpty(foundKey))
            oldCookie = oldCookie.replace(foundKey, key + "=" + value);
        CorpLog.d("removeCookie", "new cookie is " + oldCookie);

        ArrayList<String> urls = new ArrayList<>();
        urls.add(CorpEngine.homeLocation().getUrl());
        urls.add("file://");
        syncCookies(oldCookie, urls);

    }

    /**
     * 设置cookie到全站
     */
    public static void setCookieToFullSite(String key, String value) {
        HomeLocationBean location = CorpEngine.homeLocation();
        CorpLog.d(TAG, "homeloaction url is " + location.toString() + " cookie is: " + key + "=" + value);
        // The scheme, such as "https", is kept; the host is rebuilt from every label after the
        // first.
        String url = location.getScheme();
        StringBuilder host = new StringBuilder(location.getHost());
        String oldHost = host.toString();
        String[] hostArray = oldHost.split("\\.");
        host = new StringBuilder();
        // drop the first host label, keep the parent domain
        host.append("/.");
        for (int i = 1; i < hostArray.length; i++) {
            host.append(hostArray[i]);
            if (i != hostArray.length - 1)
                host.append(".");
        }
        CorpLog.d(TAG, "setCookieToFullSite new host is " + host);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(host.toString())) {
            CorpLog.e(TAG, "setCookieToFullSite homelocation host or scheme is empty");
            return;
        }
        cookieManager.setCookie(url + "://" + host + "/", key + "=" + value);
        cookieManager.setCookie("file://", key + "=" + value);
        cookieManager.flush();
        CorpLog.d(TAG, "setCookieToFullSite success");
    }

    /**
     * 设置cookie到homeLocation
     */
    public static void setHomeLocationCookie(String key, String value) {
        // Needs both scheme and host from the home location; if either is empty it logs and
        // returns without writing.
        HomeLocationBean location = CorpEngine.homeLocation();
        CorpLog.e(TAG, "homeloaction url is " + location.toString() + " cookie is: " + key + "=" + value);
        String url = location.getScheme();
        String host = location.getHost();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(host)) {
            CorpLog.e(TAG, "homelocation host or scheme is empty");
            return;
        }
        cookieManager.setCookie(location.getUrl(), key + "=" + value);
        cookieManager.setCookie("file://", key + "=" + value);
        cookieManager.flush();
        CorpLog.e(TAG, "setHomeLocationCookie success");
    }

    private static void syncCookies(String oldCookie, final ArrayList<String> urls) {
        final String[] cookies = oldCookie.split(";");
        for (String url : urls) {
            for (String aCookie : cookies) {
                cookieManager.setCookie(url, aCookie);
            }
        }
        cookieManager.flush();
        if (TextUtils.isEmpty(CorpEngine.homeLocation().getHost())) {
            return;
        }
        for (String cookie : cookies) {
            String[] keyAndValue = cookie.split("=");
        }

        cookieManager.setCookie(CorpEngine.homeLocation().getUrl(), oldCookie);
        cookieManager.setCookie("file://", oldCookie);
        cookieManager.flush();
    }

    /**
     * Returns whatever CookieManager holds for url, null included.
     */
    public static String getCookiesByUrl(String url) {
        return cookieManager.getCookie(url);
    }
}
