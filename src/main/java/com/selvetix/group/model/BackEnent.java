package com.selvetix.group.model;

/**
 * Posted on the default EventBus (H5CommonPlugin.updateTitle); WebViewActivity pops back to the
 * bottom page of its stack when it receives it.
 */
public class BackEnent {
    public String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
