package com.ctrip.ubt.mobile;

import android.net.Uri;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the URL read from a UBT debug QR code. Its query names the debug settings DebugUtil
 * reads: Debug_Mode (1 on, 0 off), DISPATCH_URL_DEBUG (HTTP endpoint) and IP_LIST_DEBUG (TCP
 * host:port). They are stored in the SDK config, and debug logging follows Debug_Mode.
 */
public class UBTQRDebug {
    private static final String LOG_TAG = "UBTMobileAgent-UBTQRDebug";
    private static final String[] KEYS = {"Debug_Mode", "DISPATCH_URL_DEBUG", "IP_LIST_DEBUG"};
    private static final UBTQRDebug instance = new UBTQRDebug();

    private UBTQRDebug() {
    }

    public static UBTQRDebug getInstance() {
        return instance;
    }

    /**
     * Returns true when the URL carried at least one debug setting and it was stored.
     */
    public boolean processURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            if (uri.isOpaque()) {
                return false;
            }
            Map<String, String> settings = new HashMap<String, String>();
            for (String key : KEYS) {
                String value = uri.getQueryParameter(key);
                if (value != null) {
                    settings.put(key, value.trim());
                }
            }
            if (settings.isEmpty() || !DispatcherContext.getInstance().contextInitHasComplete()) {
                return false;
            }
            DispatcherContext.getInstance().updateConfig(settings);
            if (settings.containsKey("Debug_Mode")) {
                UBTInitiator.getInstance().setNeedDebugLog("1".equals(settings.get("Debug_Mode")));
            }
            LogCatUtil.i(LOG_TAG, "debug settings from QR code: " + settings);
            return true;
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            return false;
        }
    }
}
