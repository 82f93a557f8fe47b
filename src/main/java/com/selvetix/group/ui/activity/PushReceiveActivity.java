/*
 * Receives offline push notifications delivered through the phone-vendor channel and opens their
 * target page. onCreate shows the launch layout, resets the badge through
 * BadgeUtils.setHWBadge(0), then calls handleIntent. handleIntent pulls a payload string with
 * getExtraData and passes it to dispatchNavigationWithExtraData. That method routes through
 * ARouter to "/Business/WebViewActivity" and finishes this activity in onArrival. The payload is
 * expected to be a JSON string holding a "uri" key.
 */
package com.selvetix.group.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.NavCallback;
import com.alibaba.android.arouter.launcher.ARouter;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.leoma.model.FrameInfo;
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.util.BadgeUtils;
import com.selvetix.htkjtrip.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiveActivity extends BaseCorpActivity {
    private static final String TAG = "PushReceiveActivity";

    /**
     * A null payload opens the web view with no pageData; otherwise the payload's "uri" becomes
     * the site of an InitFrame that is passed as "pageData".
     */
    private void dispatchNavigationWithExtraData(String data) {
        if (data == null) {
            ARouter.getInstance().build("/Business/WebViewActivity").navigation(this, new NavCallback() {
                @Override
                public void onArrival(Postcard postcard) {
                    finish();
                }
            });
        } else {
            JSONObject extDataObject = null;
            String uri = "";
            try {
                extDataObject = new JSONObject(data);
                // When the key is missing, the production URL is used; if the payload is not valid
                // JSON, uri stays "" and navigation still happens with an empty site.
                uri = extDataObject.optString("uri", Config.PRODUCTION_URL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            InitFrame initFrame = new InitFrame();
            initFrame.setBackward(false);
            FrameInfo frame = new FrameInfo();
            frame.setSite(uri);
            initFrame.setFrame(frame);
            initFrame.setNavi(0);
            ARouter.getInstance().build("/Business/WebViewActivity")
                    .withSerializable("pageData", initFrame)
                    .withFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .navigation(this, new NavCallback() {
                        @Override
                        public void onArrival(Postcard postcard) {
                            finish();
                        }
                    });

            CorpLog.d(TAG, data);
        }
    }

    /**
     * The payload is chosen in priority order. With the "fromServerChannel" flag set, the "uri"
     * extra is wrapped as {"uri": ...}. On devices whose brand lowercases to "meizu", the
     * "push_payload_key" string extra is used. On other devices the "push_payload_key" query
     * parameter of the data URI is used, with a fallback to the extra.
     */
    private String getExtraData(Intent intent) {
        String data = null;
        // 透传方式默认从Extras中获取数据
        Log.d("==taggg", "1");
        Bundle extras = intent.getExtras();
        if (extras != null && intent.getExtras().getBoolean("fromServerChannel", false)) {
            JSONObject jsonObject = new JSONObject();
            try {
                // If the "uri" extra is null, JSONObject.put removes the key, giving "{}", and
                // dispatch then falls back to the production URL.
                jsonObject.put("uri", intent.getExtras().get("uri"));
                data = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("==taggg", "2");
            // Scheme透传方式可以从Intent中获取到数据
            if (TextUtils.equals("meizu", Build.BRAND.toLowerCase())) {
                Log.d("==taggg", "3");
                if (intent.getExtras() != null && intent.getExtras().size() > 0) {
                    // Read only when the bundle has at least one entry; otherwise data stays null
                    // and the web view opens without pageData.
                    data = intent.getStringExtra("push_payload_key");
                }
            } else {
                if (intent.getData() != null) {
                    data = intent.getData().getQueryParameter("push_payload_key");
                    if (!TextUtils.isEmpty(data)) {
                        Log.d("==taggg2", "" + data);
                    }
                }

                // The fallback runs only when the query parameter was absent (null); an empty
                // value like "?push_payload_key=" yields "" and skips this block.
                if (data == null && intent.getExtras() != null && intent.getExtras().size() > 0) {
                    String key = "push_payload_key";
                    data = intent.getStringExtra(key);
                    String uri = intent.getStringExtra("uri");
                    // A non-empty "uri" extra replaces any "push_payload_key" value; for example,
                    // an extra uri of "a" yields {"uri":"a"}.
                    if (!TextUtils.isEmpty(uri)) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("uri", uri);
                            data = jsonObject.toString();
                        } catch (JSONException e) {
                            // Unlike the other catch blocks, this one rethrows the exception
                            // unchecked, so the failure propagates out of onCreate.
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        return data;
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String data = getExtraData(intent);
            CorpLog.i(TAG, "receive data " + data);
            dispatchNavigationWithExtraData(data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CorpLog.i(TAG, "receive offline push from rom channel");
        setContentView(R.layout.activity_launch);

        // The badge count is reset to zero before the payload is handled.
        BadgeUtils.setHWBadge(0);
        handleIntent();
    }
}
