/*
 * Turns WebView errors into ERROR-level message logs and sends each one immediately with
 * LogUtils.uploadLog, ignoring the result. getMessage builds the text from the status label, the
 * page URL, the current time and an optional detail.
 */
package com.selvetix.group.corpfoundation.logger;

import android.text.TextUtils;

import com.selvetix.group.corpfoundation.http.HttpClientCallBack;

import java.text.SimpleDateFormat;

public class WebViewLogger {

    private static WebViewLogger instance;

    /**
     * Created lazily on the first call and reused after that.
     */
    public static WebViewLogger getInstance() {
        if (instance == null) {
            instance = new WebViewLogger();
        }
        return instance;
    }

    public enum WebViewStatus {
        ConsoleMessage("JS出错");

        private String name;

        WebViewStatus(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Builds text such as "[JS出错 page.html] - yyyy-MM-dd HH:mm:ss" with the current local time,
     * then adds a newline and the message when it is non-empty; a null url appears as "null".
     */
    private String getMessage(WebViewStatus status, String url, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(status.toString());
        sb.append(" ");
        sb.append(url);
        sb.append("]");
        sb.append(" - ");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sb.append(sdf.format(System.currentTimeMillis()));

        if (!TextUtils.isEmpty(message)) {
            sb.append("\n");
            sb.append(message);
        }
        return sb.toString();
    }

    public void sendErrorLog(WebViewStatus status, String url, String message) {
        LogInfo log = LogUtils.buildLog(LogInfo.Level.ERROR,
                LogInfo.Type.MESSAGE,
                "",
                getMessage(status, url, message));

        // Both callbacks are empty, so a failed upload is dropped silently.
        LogUtils.uploadLog(log, new HttpClientCallBack() {
            @Override
            public void onFailure(String errorMsg) {
                //upload log failed, do nothing
            }

            @Override
            public void onResponse(Object body) {
                //do nothing
            }
        });
    }
}
