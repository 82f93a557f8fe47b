package com.selvetix.group.model.event;

/**
 * Posted by AppNavigator.notify_load_webview_result: whether the page at url loaded.
 */
public class NotifyLoadResultEvent {
    public final boolean success;
    public final String url;

    public NotifyLoadResultEvent(boolean success, String url) {
        this.success = success;
        this.url = url;
    }
}
