package ctrip.android.pushsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ctrip.android.pushsdk.daemon.PushDaemonManager;

/**
 * Service of the own push channel, named by PushDaemonManager as the one its native daemon starts
 * again when the app's process is gone. Started by PushSDK.startPush(); on creation it starts the
 * keep-alive daemon, and each start asks the SDK to (re)open the channel.
 */
public class PushService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        PushDaemonManager.StartDaemon(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushSDK.getInstance(this).startPush();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
