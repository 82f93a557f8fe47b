/*
 * Turns an incoming push broadcast into a system notification. onReceive stores the context, and
 * processReceiveData copies the body, ext, mid and title string extras into fields. It also parses
 * ext as JSON into PushExtra, then calls pushCorpNotification. That method builds a notification
 * whose tap opens PushReceiveActivity with the extra's uri. The fields carry state between these
 * steps within one broadcast, so mContext must be set before processReceiveData runs.
 */
package com.selvetix.group.model.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.logger.LogInfo;
import com.selvetix.group.corpfoundation.logger.LogUtils;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.model.dto.PushExtra;
import com.selvetix.group.model.dto.PushObject;
import com.selvetix.group.ui.activity.PushReceiveActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import top.zibin.luban.R;

public class MyPushReceiver extends BroadcastReceiver {
    private static final String TAG = MyPushReceiver.class.getSimpleName();
    /**
     * Overwritten on each broadcast and read by pushCorpNotification for the intent, resources and
     * system services.
     */
    private Context mContext;
    private final String KEY_URI = "uri";
    private PushExtra mPushExtra;
    private String mExtra;
    private String mBody;
    private String mid;
    private String mTitle;

    /**
     * Builds a fixed sample PushObject whose params JSON holds a num and a uri.
     */
    private PushObject createTestPO() {
        PushObject po = new PushObject();
        po.setAlert("有5条订单等待您的授权");
        po.setId(0);
        po.setParams("{\r\n" +
                " \"num\": 7,\r\n" +
                " \"uri\": \"http://app.example/m/a/\"\r\n" +
                "}");
        po.setTitle("eCASC");
        return po;
    }

    /**
     * True only when the screen is on, the app is in the foreground and the keyguard is not
     * locked.
     */
    private boolean isAppUsed(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (DeviceUtils.isScreenOn(manager) && DeviceUtils.isOnForeground(context) && !DeviceUtils.isKeyguardLocked(context)) {
            CorpLog.e(TAG, "Our app is being used!!");
            return true;
        }
        return false;
    }

    private void processReceiveData(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            String extra = intent.getStringExtra("PARAM_PUSH_MSG_EXT");
            mExtra = extra;
            String content = intent.getStringExtra("PARAM_PUSH_MSG_BODY");
            mBody = content;
            String mid = intent.getStringExtra("PARAM_PUSH_MSG_MID");
            this.mid = mid;
            String title = intent.getStringExtra("PARAM_PUSH_MSG_TITLE");
            mTitle = title;
            // Any exception from parsing or building the notification is logged here, and the
            // notification is skipped.
            mPushExtra = JsonUtils.fromJson(extra, PushExtra.class);
            pushCorpNotification();
        } catch (Exception e) {
            LogUtils.logE(e);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        CorpLog.d(TAG, "receive offline push from server channel");
        mContext = context;
        try {
            processReceiveData(intent);
        } catch (Exception e) {
            LogUtils.uploadLogAsyncly(LogUtils.buildLog(LogInfo.Level.ERROR, LogInfo.Type.EXCEPTION, LogInfo.getTitleForException(e), "处理推送消息失败:" + e.getLocalizedMessage()));
        }
    }

    private void pushCorpNotification() {
        Map<String, String> extras = new HashMap<>();
        try {
            extras.put("content", mBody);
            // A null mPushExtra throws here and is caught, leaving the map with only the content
            // entry.
            extras.put(KEY_URI, mPushExtra.getUri());

        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(mContext, PushReceiveActivity.class);
        intent.putExtra("fromServerChannel", true);
        // mPushExtra may be null after an empty or failed parse, so the uri extra falls back to
        // null.
        intent.putExtra(KEY_URI, mPushExtra == null ? null : mPushExtra.getUri());

        intent.setAction("PUSH_INTENT_LOCAL_FLAG");

        // A random request code with FLAG_CANCEL_CURRENT gives each notification its own
        // PendingIntent, so a later push does not replace an earlier one's uri. FLAG_IMMUTABLE is
        // required when targeting Android 12 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, new Random().nextInt()
                , intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String content = mBody;
        CorpLog.e(TAG, content);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        // The expanded view shows the full body text under the app name.
        style.bigText(content).setBigContentTitle(mContext.getResources().getString(R.string.app_name));
        NotificationCompat.Builder b = new NotificationCompat.Builder(mContext, Config.PUSH_CHANNEL);
        // The vibration pattern alternates off and on times in milliseconds: 100 off, 500 on,
        // three times. The LED flashes green, 300 ms on and 300 ms off.
        b.setContentIntent(pendingIntent)
                .setSmallIcon(com.selvetix.htkjtrip.R.drawable.icon).setVibrate(new long[]{100, 500, 100, 500, 100, 500}).setLights(Color.GREEN, 300, 300)
                .setContentTitle(mContext.getResources().getString(R.string.app_name)).setContentText(content)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setStyle(style);

        CorpLog.e(TAG, "corp notification build complete");

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // A random id makes each push a separate notification instead of replacing the
            // previous one. Posting failures are only printed.
            notificationManager.notify(new Random().nextInt(), b.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
