package com.selvetix.group.model.dto;

import java.io.Serializable;

/**
 * The "ext" JSON of a push message from the app's own channel, e.g. {"uri":"https://..."}:
 * the page the notification opens.
 */
public class PushExtra implements Serializable {

    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
