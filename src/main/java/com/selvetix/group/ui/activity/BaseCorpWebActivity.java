/*
 * Base for web-view screens. On create it makes the status bar transparent and light, it turns a
 * file-chooser result into an OnFileSelected event on EventBus, and it leaves subclasses to supply
 * their WebViewComponent, either the loading one or one found by url.
 */
package com.selvetix.group.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.model.event.OnFileSelected;
import com.selvetix.group.ui.fragment.WebViewComponent;
import com.selvetix.group.util.CtripStatusBarUtil;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseCorpWebActivity extends BaseCorpActivity {

    /**
     * Request code for the file chooser, distinct from the 1001 and 1002 that the parent handles.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 1024;

    public abstract WebViewComponent getLoadingWebView();

    public abstract WebViewComponent getFragmentByUrl(String url);
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            Uri uri = null;
            // A cancelled or empty pick still posts the event, with a null uri.
            if (data != null && resultCode == RESULT_OK) {
                uri = data.getData();
            }

            CorpLog.e("BaseCorpWebActivity", "onActivityResult: "+uri);
            EventBus.getDefault().post(new OnFileSelected(uri));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtripStatusBarUtil.setTransparentForWindow(this);
        CtripStatusBarUtil.setLightStatuBar(this);
    }
}
