// Stand-in for Huawei HMS push's com.huawei.hms.push.RemoteMessage (no registry serves the HMS
// SDK): a received message, Parcelable, with its notification part and its data (a JSON object
// string, also given as a map).
package com.huawei.hms.push;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteMessage implements Parcelable {
    private final String data;
    private final Notification notification;

    RemoteMessage(String data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public String getData() {
        return data;
    }

    public Map<String, String> getDataOfMap() {
        Map<String, String> map = new HashMap<>();
        if (data == null) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, String.valueOf(json.get(key)));
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String color;
        private final String icon;
        private final String sound;

        Notification(String title, String body, String color, String icon, String sound) {
            this.title = title;
            this.body = body;
            this.color = color;
            this.icon = icon;
            this.sound = sound;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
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
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
        dest.writeInt(notification != null ? 1 : 0);
        if (notification != null) {
            dest.writeString(notification.title);
            dest.writeString(notification.body);
            dest.writeString(notification.color);
            dest.writeString(notification.icon);
            dest.writeString(notification.sound);
        }
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            String data = in.readString();
            Notification notification = null;
            if (in.readInt() == 1) {
                notification = new Notification(in.readString(), in.readString(), in.readString(),
                        in.readString(), in.readString());
            }
            return new RemoteMessage(data, notification);
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
