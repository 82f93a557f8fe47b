/*
 * Single entry point that picks a vendor push manager and forwards on and off requests to it. init
 * asks PushManagerFactory for a manager that matches the device and the enabled vendors, registers
 * with it, and records whether one was found. openPush and closePush do nothing until init has
 * run, and they act only when a manager exists.
 */
package ctrip.android.pushsdkv2;

import android.content.Context;

import ctrip.android.pushsdk.PushSDKConfig;
import ctrip.android.pushsdkv2.manager.BasePushManager;
import ctrip.android.pushsdkv2.manager.PushManagerFactory;

import java.util.Objects;

public class PushClient {
    public static final String GOOGLE_TYPE = "Google";
    public static final String HW_PREFIX = "HW_";
    public static final String XM_PREFIX = "XM_";
    public static final String GL_PREFIX = "GL_";
    public static final String OP_PREFIX = "OP_";
    public static final String VI_PREFIX = "VI_";
    public static final String HONOR_PREFIX = "HN_";
    public static final String MZ_PREFIX = "MZ_";
    public static final String BRAND_TYPE = "Brand";
    public static final String PUSH_PARAM_KEY = "push_payload_key";
    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    public static PushClient Instance = new PushClient();
    private Context _context;
    private BasePushManager pushManager;
    private boolean isInit = false;
    private boolean isSupportDevice = false;

    private PushClient() {

    }

    public void closePush(Context context) {
        if (isInit && isSupportDevice) {
            pushManager.turnOffPush(context);
        }
    }

    public void init(PushSDKConfig config) {
        Objects.requireNonNull(config, "config == null");
        this._context = config.context;
        pushManager = PushManagerFactory.createPushManager(config);
        // A null manager means no enabled vendor matched this device, which turns later open and
        // close calls into no-ops.
        isSupportDevice = pushManager != null;
        if (isSupportDevice) {
            pushManager.registerPush(_context);
        }
        // init does not check this flag, so calling it again builds and registers a new manager.
        isInit = true;
    }

    public void openPush(Context context) {
        if (isInit && isSupportDevice) {
            pushManager.turnOnPush(context);
        }
    }

}
