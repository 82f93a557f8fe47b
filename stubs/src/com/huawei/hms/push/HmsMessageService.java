// Stand-in for Huawei HMS push's com.huawei.hms.push.HmsMessageService (no registry serves the
// HMS SDK): the service the app extends; a start carrying a token calls onNewToken, one carrying
// a RemoteMessage calls onMessageReceived.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {
    static final String EXTRA_TOKEN = "standin_hms_token";
    public static final String EXTRA_MESSAGE = "standin_hms_message";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (token != null) {
                onNewToken(token, new Bundle());
            }
            RemoteMessage message = intent.getParcelableExtra(EXTRA_MESSAGE);
            if (message != null) {
                onMessageReceived(message);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onTokenError(Exception e, Bundle bundle) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
