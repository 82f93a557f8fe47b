/*
 * Debug screen, reachable by its ARouter path. It shows the push token from DebugBaseContext's
 * provider and the device UUID, and a button swaps in SwitchURLFragment. The token is shown only
 * after the application has set a provider.
 */
package com.selvetix.group.corpdebug.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ctrip.ct.corpdebug.R;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;

/**
 * Debug screen showing the push token and device UUID, with a switch to the URL settings.
 */
@Route(path = "/CorpDebug/DebugActivity")
public class DebugActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        Button switchUrlBtn = findViewById(R.id.btn_switch_url);
        TextView pushTokenTv = findViewById(R.id.tv_device);
        TextView deviceIdTv = findViewById(R.id.tv_uuid);
        // Replaces frame_content without adding to the back stack, so Back leaves the activity;
        // the button is hidden after the first tap.
        switchUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwitchURLFragment switchURLFragment = new SwitchURLFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, switchURLFragment).commit();
                view.setVisibility(View.GONE);
            }
        });
        // With no provider set, the token is null.
        String pushToken = DebugBaseContext.getBaseInfoProvider() != null
                ? DebugBaseContext.getBaseInfoProvider().getPushToken() : null;
        // An empty or null value leaves the layout's default text in place.
        if (!TextUtils.isEmpty(pushToken)) {
            pushTokenTv.setText(pushToken);
            Log.d("==tag","pushToken::"+pushToken);
        }
        String uuid = DeviceUtils.getUUID();
        if (!TextUtils.isEmpty(uuid)) {
            deviceIdTv.setText(uuid);
            Log.d("==tag","pushToken::"+uuid);
        }
    }
}
