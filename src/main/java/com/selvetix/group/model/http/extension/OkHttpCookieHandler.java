/*
 * Connects OkHttp's cookie jar to the WebView CookieManager, so native requests and WebViews read
 * and write one cookie store. loadForRequest fetches the cookie header string stored for the
 * request URL and parses each piece back into Cookie objects. saveFromResponse writes every
 * response cookie into the same store under the response URL.
 */
package com.selvetix.group.model.http.extension;

import android.webkit.CookieManager;

import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.Env;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class OkHttpCookieHandler implements CookieJar {

    /**
     * CookieManager is a process-wide singleton, so every instance of this jar shares the same
     * cookies.
     */
    private CookieManager webviewCookieManager = CookieManager.getInstance();

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        String cookieString = webviewCookieManager.getCookie(urlString);
        //cookie同步问题
        if (Env.isDebug && (url.toString().equals("http://qa-server.example/mintlim4j/imbottommenu/buFaqInfo")||
                url.toString().equals("http://qa-server.example/mintlim4j/imbottommenu/orderAction"))) {
            // In debug builds, these two endpoints borrow the home location's cookies instead of
            // their own.
            cookieString = webviewCookieManager.getCookie(CorpEngine.homeLocation().toString());
        }
        if (cookieString != null && !cookieString.isEmpty()) {
            // The stored string holds only name=value pairs, so Cookie.parse takes the domain from
            // the request URL. Pieces that parse to null are dropped.
            String[] cookies = cookieString.split(";");
            List<Cookie> cookieList = new ArrayList<>(cookies.length);
            for (String cookie : cookies) {
                Cookie parsed = Cookie.parse(url, cookie);
                if (parsed != null) {
                    cookieList.add(parsed);
                }
            }
            return cookieList;
        }
        return Collections.emptyList();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        for (Cookie cookie : cookies) {
            // Cookie.toString() renders Set-Cookie form with its attributes, so CookieManager
            // keeps domain, path and expiry.
            webviewCookieManager.setCookie(urlString, cookie.toString());
        }
    }

}
