package com.selvetix.group.leoma.model;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class HomeLocationBean {
    private String scheme = "";
    private String host = "";
    private String path = "";
    private String query = "";

    private String urlString;

    public void setHost(String host) {
        this.host = host;
        urlString = null;
    }

    public void setPath(String path) {
        this.path = path;
        urlString = null;
    }

    public void setQuery(String query) {
        this.query = query;
        urlString = null;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
        urlString = null;
    }

    @Override
    public String toString() {
        // With an empty host nothing is built and null is returned, as happens after a malformed
        // URL.
        if (!TextUtils.isEmpty(urlString)) return urlString;
        if (!TextUtils.isEmpty(host)) {
            urlString = scheme + "://" + host + path + (TextUtils.isEmpty(query) ? "" : "?" + query);
        }
        return urlString;
    }

    private HomeLocationBean(String urlString) {
        try {
            URL url = new URL(urlString);
            int port = url.getPort();
            host = url.getHost();
            // URL.getPort returns -1 when no port is written, so an implicit port is left out of
            // host.
            if (port > 0) host += ":" + port;
            scheme = url.getProtocol();
            path = url.getPath() == null ? "" : url.getPath();
            query = url.getQuery() == null ? "" : url.getQuery();
        } catch (MalformedURLException ignore) {
            // ignore
        }
    }

    /**
     * Returns null for a null or empty string.
     */
    public static HomeLocationBean generateLocation(String urlString) {
        return TextUtils.isEmpty(urlString) ? null : new HomeLocationBean(urlString);
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * Origin only, with path and query dropped.
     */
    public String getUrl() {
        return scheme + "://" + host + "/";
    }
}
