/*
 * Receives the app's own broadcasts that carry a push token or a push message, and hands each one
 * to the abstract onToken or onMessage that a subclass implements. onReceive branches on the
 * intent action. Token broadcasts, which StorageUtil.savePushToken sends, are cached in memory
 * before onToken is called. Firebase messages and the string-action path are turned into a
 * CtripPushMessage from notification fields and extras. Brand broadcasts, which
 * HWHmsMessageService and MyHonorMessageService send, are routed by their "brand" extra to a
 * Huawei or Honor parser. A message with no notification, or one that fails to parse, is dropped
 * without calling onMessage.
 */
package ctrip.android.pushsdkv2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.push.RemoteMessage;

import ctrip.android.pushsdkv2.CtripPushMessage;
import ctrip.android.pushsdkv2.utils.StorageUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 接收push token及各通道消息的广播，分发到 onToken / onMessage
 */
public abstract class CtripPushMessageReceiver extends BroadcastReceiver {
    public static final String PUSH_TOKEN_ACTION            = "ctrip.android.push.pushsdkv2.TOKEN";
    public static final String GOOGLE_MESSAGE_RECEIVE_ACTION = "ctrip.android.push.google.MESSAGE";
    public static final String BRAND_MESSAGE_RECEIVE_ACTION = "ctrip.android.push.brand.MESSAGE";
    public static final String TYPE_HUAWEI                  = "huawei";
    public static final String TYPE_HONOR                   = "honor";

    public abstract void onToken(Context context, String token, String type);

    public abstract void onMessage(Context context, CtripPushMessage message);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (PUSH_TOKEN_ACTION.equals(action)) {
            String token = intent.getStringExtra("token");
            String type = intent.getStringExtra("type");
            //在内存中保存一份token,后续获取时先从内存中获取
            StorageUtil.setMemoryPushToken(token);
            // The memory copy is set before the callback, so a StorageUtil.getPushToken call
            // inside onToken already returns this token without reading SharedPreferences.
            onToken(context, token, type);
        }
        else if (GOOGLE_MESSAGE_RECEIVE_ACTION.equals(action)) {
            // A Firebase message with only data and no notification block is ignored here.
            com.google.firebase.messaging.RemoteMessage message = intent.getParcelableExtra("GoogleMessage");
            if (null != message && null != message.getNotification()) {
                String deepLink = "";
                if (message.getData() != null) {
                    // deepLink starts as "" but becomes null when the data map has no "DeepLink"
                    // key.
                    deepLink = message.getData().get("DeepLink");
                }
                onMessage(context, new CtripPushMessage(message.getNotification().getTitle(), message
                        .getNotification().getBody(), deepLink, message.getNotification().getColor(), message.getNotification().getIcon(),
                        message.getNotification().getSound(), message.getData()));
            }
        }
        else if ("ctrip.android.pushsdk.receiver.Message".equals(action)) {
            String title = intent.getStringExtra("PARAM_PUSH_MSG_TITLE");
            String msgBody = intent.getStringExtra("PARAM_PUSH_MSG_BODY");
            String ext = intent.getStringExtra("PARAM_PUSH_MSG_EXT");
            try {
                // A null or malformed ext string makes this constructor throw, and the catch below
                // then drops the whole message.
                JSONObject extObj = new JSONObject(ext);

                Map<String, String> map = new HashMap<>();
                // 遍历扩展字段
                Iterator<String> keys = extObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The catch sits outside the loop, so an exception on one key drops the whole
                    // message rather than skipping that key.
                    map.put(key, extObj.getString(key));
                }
                // optString returns "" for an absent key, so on this path color, icon, sound and
                // DeepLink are never null, unlike the Firebase path.
                String color = extObj.optString("color");
                String icon = extObj.optString("icon");
                String sound = extObj.optString("sound");
                onMessage(context, new CtripPushMessage(title, msgBody, extObj.optString("DeepLink"), color, icon, sound,
                        map));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        else if (BRAND_MESSAGE_RECEIVE_ACTION.equals(action)) {
            String type = intent.getStringExtra("brand");
            CtripPushMessage message = null;
            // Switching on a null string throws, so brand broadcasts must carry a "brand" extra.
            // An unrecognised brand leaves message null, and nothing is delivered.
            switch (type) {
                case TYPE_HUAWEI:
                    message = handleHuaweiMessage(intent);
                    break;
                case TYPE_HONOR:
                    message = handleHonorMessage(intent);
                    break;
            }
            if (null != message) {
                onMessage(context, message);
            }
        }
    }

    /**
     * Reads the HMS RemoteMessage parcelled under "message" by HWHmsMessageService. It returns
     * null when the intent, the message or its notification is missing, and the DeepLink value is
     * null if the data map lacks that key.
     */
    private CtripPushMessage handleHuaweiMessage(Intent intent) {
        if (null == intent) {
            return null;
        }
        RemoteMessage message = intent.getParcelableExtra("message");

        CtripPushMessage result = null;
        if (null != message && null != message.getNotification()) {
            String deepLink = "";
            if (message.getData() != null) {
                deepLink = message.getDataOfMap().get("DeepLink");
            }
            result = new CtripPushMessage(message.getNotification().getTitle(), message
                    .getNotification().getBody(), deepLink, message.getNotification().getColor(), message.getNotification().getIcon(),
                    message.getNotification().getSound(), message.getDataOfMap());
        }
        return result;
    }

    /**
     * Honor sends only a JSON data string, so title, body, color, icon and sound are empty and
     * every field goes into the map as text through String.valueOf. For example,
     * {"DeepLink":"x","id":5} gives the map {DeepLink:"x", id:"5"} and deepLink "x". On malformed
     * JSON the map keeps whatever was parsed before the error, possibly nothing, and a message is
     * still returned.
     */
    private CtripPushMessage handleHonorMessage(Intent intent) {
        if (null == intent) {
            return null;
        }
        String msgData = intent.getStringExtra("data");
        CtripPushMessage result = null;
        if (null != msgData) {
            Map<String, String> map = new HashMap<>();
            try {
                JSONObject extObj = new JSONObject(msgData);
                // 遍历扩展字段
                Iterator<String> keys = extObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, String.valueOf(extObj.get(key)));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            String deepLink = "";
            if (map.containsKey("DeepLink")) {
                deepLink = map.get("DeepLink");
            }
            result = new CtripPushMessage("", "", deepLink, "", "", "", map);
        }
        return result;
    }
}
