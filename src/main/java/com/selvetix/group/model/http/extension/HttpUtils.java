/*
 * Builds absolute request URLs by joining an API path onto a base location, and checks or compares
 * locations. The three apiToAbsLocation variants only choose the base: the home location's
 * toString(), a caller-given domain, or the home location's getUrl(). All three delegate to
 * concatAPItoDomain. The equality overloads for URI, URL and HomeLocationBean turn both sides into
 * strings and pass them to the String version, which normalises trailing slashes and case.
 */
package com.selvetix.group.model.http.extension;

import android.text.TextUtils;

import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.leoma.model.HomeLocationBean;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class HttpUtils {
    /**
     * Differs from apiToAbsLocationWithoutDir only in using toString() rather than getUrl() of the
     * same home location as the base.
     */
    public static String apiToAbsLocation(String apiUrl) {
        return concatAPItoDomain(apiUrl, CorpEngine.homeLocation().toString());
    }

    public static String apiToAbsLocation(String apiUrl, String domainUrl) {
        return concatAPItoDomain(apiUrl, domainUrl);
    }

    public static String apiToAbsLocationWithoutDir(String apiUrl) {
        return concatAPItoDomain(apiUrl, CorpEngine.homeLocation().getUrl());
    }

    public static String concatAPItoDomain(String api, String url) {
        if (api.startsWith("/")) {
            api = api.substring(1);
        }
        if (url.endsWith("/")) {
            url = url + api;
        } else {
            url = url + "/" + api;
        }
        return url;
    }

    /**
     * Malformed input yields null instead of an exception, so callers must null-check the result.
     */
    public static URI createURI(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
        return uri;
    }

    public static boolean isLocationEmpty(URI uri) {
        // A relative URI such as "/path" has no host, so it counts as empty even though its string
        // is not.
        return uri == null || TextUtils.isEmpty(uri.toString()) || TextUtils.isEmpty(uri.getHost());
    }

    public static boolean isLocationEmpty(HomeLocationBean homeLocationBean) {
        return homeLocationBean == null || TextUtils.isEmpty(homeLocationBean.toString()) || TextUtils.isEmpty(homeLocationBean.getHost());
    }

    public static boolean isLocationEquals(URI uri1, URI uri2) {
        if (uri1 == null || uri2 == null) {
            return false;
        }
        return isLocationEquals(uri1.toString(), uri2.toString());
    }

    public static boolean isLocationEquals(URL uri1, URL uri2) {
        if (uri1 == null || uri2 == null) {
            return false;
        }
        return isLocationEquals(uri1.toString(), uri2.toString());
    }

    public static boolean isLocationEquals(HomeLocationBean uri1, HomeLocationBean uri2) {
        if (uri1 == null || uri2 == null) {
            return false;
        }
        return isLocationEquals(uri1.toString(), uri2.toString());
    }

    public static boolean isLocationEquals(String url1, String url2) {
        // An empty or null side yields false, so two empty locations are never equal.
        if (TextUtils.isEmpty(url1) || TextUtils.isEmpty(url2)) {
            return false;
        }
        String origin1Path = url1;
        String origin2Path = url2;
        if (!origin1Path.endsWith("/")) {
            origin1Path += "/";
        }
        if (!origin2Path.endsWith("/")) {
            origin2Path += "/";
        }
        return TextUtils.equals(origin1Path.toLowerCase(), origin2Path.toLowerCase());
    }

    public static boolean isHostEquals(HomeLocationBean url1, HomeLocationBean baseUrl) {
        // Only url1 is null-checked, so callers must pass a non-null baseUrl whose host is set.
        if (url1 != null) {
            return TextUtils.equals(url1.getHost().toLowerCase(), baseUrl.getHost().toLowerCase());
        }
        return false;
    }

}
