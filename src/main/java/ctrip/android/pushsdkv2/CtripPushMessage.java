package ctrip.android.pushsdkv2;

import java.util.Map;

/**
 * One push message as CtripPushMessageReceiver hands it to onMessage, whichever channel it came
 * from (own channel, Google, Huawei, Honor).
 */
public class CtripPushMessage {
    private final String title;
    private final String body;
    private final String deepLink;
    private final String color;
    private final String icon;
    private final String sound;
    private final Map<String, String> extras;

    public CtripPushMessage(String title, String body, String deepLink, String color, String icon, String sound,
                            Map<String, String> extras) {
        this.title = title;
        this.body = body;
        this.deepLink = deepLink;
        this.color = color;
        this.icon = icon;
        this.sound = sound;
        this.extras = extras;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public String getSound() {
        return sound;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        return "CtripPushMessage{title='" + title + "', body='" + body + "', deepLink='" + deepLink + "'}";
    }
}
