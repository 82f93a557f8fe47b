package com.selvetix.group.leoma.model;

/**
 * Data of AppNavigator.notify_load_webview_result: {"url": ..., "success": true|false}.
 */
public class WebViewLoadResultBean {

    private String url;
    private boolean success;

    public String getUrl() {
        return url;
    }

    public boolean isSuccess() {
        return success;
    }
}
