package ctrip.android.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selvetix.group.config.CorpConfig;

import ctrip.android.pushsdk.connect.PushConnection;
import ctrip.android.pushsdkv2.PushClient;
import ctrip.android.pushsdkv2.utils.StorageUtil;

import java.util.Objects;

/**
 * Entry point of the push SDK. init() hands the config to PushClient, which registers the vendor
 * channel matching the device; startPush() turns that channel on and opens the app's own channel
 * to the push server at CorpConfig.PUSH_URL:CorpConfig.PUSH_PORT. Every message of the own
 * channel is broadcast inside the app with action ACTION_PUSH_MESSAGE and the PARAM_PUSH_MSG_*
 * extras (read by MyPushReceiver and CtripPushMessageReceiver).
 */
public class PushSDK {
    private static final String TAG = "PushSDK";

    public static final String ACTION_PUSH_MESSAGE = "ctrip.android.pushsdk.receiver.Message";
    public static final String PARAM_PUSH_MSG_MID = "PARAM_PUSH_MSG_MID";
    public static final String PARAM_PUSH_MSG_TITLE = "PARAM_PUSH_MSG_TITLE";
    public static final String PARAM_PUSH_MSG_BODY = "PARAM_PUSH_MSG_BODY";
    public static final String PARAM_PUSH_MSG_EXT = "PARAM_PUSH_MSG_EXT";

    private static final PushSDK INSTANCE = new PushSDK();

    private volatile PushSDKConfig config;
    private volatile Context context;
    private PushConnection connection;

    private PushSDK() {
    }

    public static PushSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Same instance; the context is kept when the SDK has none yet (a process started by the push
     * service or the daemon before init).
     */
    public static PushSDK getInstance(Context context) {
        if (INSTANCE.context == null && context != null) {
            INSTANCE.context = appContext(context);
        }
        return INSTANCE;
    }

    public void init(PushSDKConfig config) {
        Objects.requireNonNull(config, "config == null");
        this.config = config;
        this.context = appContext(config.context);
        PushClient.Instance.init(config);
    }

    /**
     * Turns the vendor channel on and opens the own channel, once; calling it again while the
     * channel runs does nothing. Without init, or without a push server address, the own channel
     * is not opened.
     */
    public synchronized void startPush() {
        if (config == null) {
            PushLog.e(TAG, "startPush called before init");
            return;
        }
        PushClient.Instance.openPush(context);
        if (config.disableCtripForCondition && StorageUtil.hasTokens(context)) {
            PushLog.d(TAG, "own channel disabled: a vendor channel has a token");
            return;
        }
        if (connection != null && connection.isRunning()) {
            return;
        }
        String host = CorpConfig.PUSH_URL;
        int port = CorpConfig.PUSH_PORT;
        if (TextUtils.isEmpty(host) || port <= 0) {
            PushLog.e(TAG, "push server not set (CorpConfig.PUSH_URL / PUSH_PORT)");
            return;
        }
        connection = new PushConnection(host, port, config.clientId, new PushConnection.Listener() {
            @Override
            public void onMessage(String mid, String title, String body, String extension) {
                dispatchMessage(mid, title, body, extension);
            }
        });
        connection.start();
        try {
            // The service keeps the process (and so the channel) alive and starts the keep-alive
            // daemon.
            context.startService(new Intent(context, PushService.class));
        } catch (Exception e) {
            PushLog.e(TAG, "push service not started: " + e);
        }
    }

    /**
     * Closes the own channel and turns the vendor channel off.
     */
    public synchronized void stopPush() {
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        if (context != null) {
            PushClient.Instance.closePush(context);
        }
    }

    public boolean getEnableLog() {
        PushSDKConfig c = config;
        return c != null && c.debugable;
    }

    Context getContext() {
        return context;
    }

    private void dispatchMessage(String mid, String title, String body, String extension) {
        PushLog.d(TAG, "message " + mid + " received");
        Intent intent = new Intent(ACTION_PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PARAM_PUSH_MSG_MID, mid);
        intent.putExtra(PARAM_PUSH_MSG_TITLE, title);
        intent.putExtra(PARAM_PUSH_MSG_BODY, body);
        intent.putExtra(PARAM_PUSH_MSG_EXT, extension);
        context.sendBroadcast(intent);
    }

    private static Context appContext(Context context) {
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
