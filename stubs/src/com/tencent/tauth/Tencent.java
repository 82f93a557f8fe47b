// Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (no registry serves that SDK).
// shareToQQ hands the share to the QQ app (package com.tencent.mobileqq) by an Intent started for
// result; QQ's answer comes back to the calling activity's onActivityResult as a result intent,
// which onActivityResultData / handleResultData turn into IUiListener calls:
//   RESULT_CANCELED -> onCancel(); RESULT_OK with extra "key_error_code" != 0 -> onError(code,
//   "key_error_msg", "key_error_detail"); RESULT_OK otherwise -> onComplete(JSONObject of the
//   extra "key_response", or an empty one).
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** Request code the share is started with; its result is read by onActivityResultData. */
    public static final int REQUEST_QQ_SHARE = 10103;

    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_APP_PACKAGE = "app_package";
    public static final String KEY_ERROR_CODE = "key_error_code";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_ERROR_DETAIL = "key_error_detail";
    public static final String KEY_RESPONSE = "key_response";

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Starts QQ's share screen with the params (targetUrl, title, summary, imageUrl,
     * imageLocalUrl, req_type) as extras. The listener is only told at once when QQ can't be
     * started; otherwise the answer arrives through onActivityResultData.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://share/to_fri"));
        intent.setPackage(QQ_PACKAGE);
        if (params != null) {
            intent.putExtras(params);
        }
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_APP_PACKAGE, activity.getPackageName());
        try {
            activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(-6, "QQ is not installed", e.getMessage()));
            }
        }
    }

    /** True when the result belongs to a QQ share (and was given to the listener). */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE) {
            return false;
        }
        deliver(resultCode, data, listener);
        return true;
    }

    /** Reads a result intent whose own extras say how the share ended. */
    public static void handleResultData(Intent data, IUiListener listener) {
        deliver(data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data, listener);
    }

    private static void deliver(int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return;
        }
        int errorCode = data.getIntExtra(KEY_ERROR_CODE, 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra(KEY_ERROR_MSG),
                    data.getStringExtra(KEY_ERROR_DETAIL)));
            return;
        }
        String response = data.getStringExtra(KEY_RESPONSE);
        try {
            listener.onComplete(TextUtils.isEmpty(response) ? new JSONObject() : new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "unreadable response from QQ", response));
        }
    }
}
