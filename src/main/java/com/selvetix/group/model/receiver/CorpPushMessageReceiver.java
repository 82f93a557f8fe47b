package com.selvetix.group.model.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.ui.activity.PushReceiveActivity;
import com.selvetix.htkjtrip.R;

import ctrip.android.pushsdkv2.CtripPushMessage;
import ctrip.android.pushsdkv2.PushClient;
import ctrip.android.pushsdkv2.receiver.CtripPushMessageReceiver;

import org.json.JSONObject;

import java.util.Random;

/**
 * The app's CtripPushMessageReceiver, declared in the manifest for the token broadcast and the
 * Google / vendor message broadcasts (messages of the app's own channel are shown by
 * MyPushReceiver). A new token becomes CorpConfig.PUSH_TOKEN; a message is shown as a
 * notification whose tap opens PushReceiveActivity on the message's deep link.
 */
public class CorpPushMessageReceiver extends CtripPushMessageReceiver {
    private static final String TAG = "CorpPushMessageReceiver";

    @Override
    public void onToken(Context context, String token, String type) {
        CorpLog.d(TAG, "push token from " + type);
        if (!TextUtils.isEmpty(token)) {
            CorpConfig.PUSH_TOKEN = token;
        }
    }

    @Override
    public void onMessage(Context context, CtripPushMessage message) {
        // A message with nothing to read (an Honor data message without text) is not shown.
        if (message == null || TextUtils.isEmpty(message.getBody())) {
            return;
        }
        Intent intent = new Intent(context, PushReceiveActivity.class);
        if (!TextUtils.isEmpty(message.getDeepLink())) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("uri", message.getDeepLink());
                intent.putExtra(PushClient.PUSH_PARAM_KEY, payload.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = TextUtils.isEmpty(message.getTitle())
                ? context.getResources().getString(R.string.app_name) : message.getTitle();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Config.PUSH_CHANNEL)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.notify(new Random().nextInt(), builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
