// Stand-in for Xiaomi MiPush's com.xiaomi.mipush.sdk.MiPushMessage (MiPush SDK; no registry
// serves it): a received message (Xiaomi's push service sends it to the app's receiver); the app
// only prints it.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private final String title;
    private final String content;

    public MiPushMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{title=" + title + ", content=" + content + "}";
    }
}
