/*
 * Runs as the launch screen. It always starts ScanActivity, then inspects the intent's data URI.
 * When that URI's host matches Config.PROD_HOST's host, ignoring case, it opens the URI in the web
 * view activity through ARouter and finishes once the target arrives. Otherwise it finishes
 * immediately. The back key exits the whole app.
 */
package com.selvetix.group.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.NavCallback;
import com.alibaba.android.arouter.launcher.ARouter;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.leoma.model.FrameInfo;
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.scan.ScanActivity;
import com.selvetix.group.util.ActivityUtils;
import com.selvetix.htkjtrip.R;

import java.util.Objects;

public class SplashActivity extends BaseCorpActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        startActivity(new Intent(this, ScanActivity.class));
        Intent intent = getIntent();
        Uri uri = intent.getData();
        Uri prodUri = Uri.parse(Config.PROD_HOST);
        // A null URI, a null production host or a null incoming host all fail this test;
        // equalsIgnoreCase returns false for a null argument.
        if (uri != null && prodUri.getHost() != null && prodUri.getHost().equalsIgnoreCase(uri.getHost())) {
            CorpLog.e("SplashActivity","awake: " + uri.toString());
            // swap the incoming scheme for the production host's scheme
            String url = uri.buildUpon().scheme(Objects.requireNonNull(prodUri.getScheme())).build().toString();
            InitFrame initFrame = new InitFrame();
            initFrame.setBackward(false);
            FrameInfo frame = new FrameInfo();
            frame.setSite(url);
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
        } else {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back exits the app through ActivityUtils.exitApp instead of just finishing this
            // screen, and returns true to consume the key.
            ActivityUtils.exitApp(this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
