package com.ctrip.ubt.mobile.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP(S) GETs: download() fetches the config text, upload() sends a dispatch URL (the data
 * rides in its query) and returns the response code.
 */
public class HttpDownUtil {
    private static final String LOG_TAG = "UBTMobileAgent-HttpDownUtil";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private HttpDownUtil() {
    }

    /** The response body as UTF-8 text, or null when the answer is not 2xx. */
    public static String download(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                LogCatUtil.w(LOG_TAG, "download " + url + " answered " + code);
                return null;
            }
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** Sends the GET and returns the HTTP response code. */
    public static int upload(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                readAll(in);
            }
            return code;
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }
}
