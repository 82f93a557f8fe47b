// Stand-in for Honor push's com.hihonor.push.sdk.HonorMessageService (Honor push SDK; no
// registry serves it): the service the app extends; a start carrying a token calls onNewToken,
// one carrying data calls onMessageReceived.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {
    static final String EXTRA_TOKEN = "standin_honor_token";
    public static final String EXTRA_DATA = "standin_honor_data";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (token != null) {
                onNewToken(token);
            }
            String data = intent.getStringExtra(EXTRA_DATA);
            if (data != null) {
                onMessageReceived(new HonorPushDataMsg(data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(HonorPushDataMsg msg) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
