package com.selvetix.group.model.handler;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.webkit.ValueCallback;

import com.google.gson.Gson;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.WebViewOperationDelegate;
import com.selvetix.group.leoma.model.LeomaInteractionBean;
import com.selvetix.group.ui.activity.BaseCorpWebActivity;
import com.selvetix.group.ui.fragment.WebViewComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * The page side of a bridge call in the handler tests: sends LeomaCore.Invoke's JSON through the
 * app's Leoma dispatcher and records every script the app runs in the page in reply.
 */
class PageHost implements WebViewOperationDelegate {

    final List<String> scripts = new ArrayList<>();

    /** The page's LeomaCore.Invoke(json), answered asynchronously (interAction 2) to callBack "cb". */
    Object invoke(String handler, String dataJson) {
        String json = "{\"handler\":\"" + handler + "\",\"data\":" + dataJson + ",\"interAction\":2,\"callBack\":\"cb\"}";
        LeomaInteractionBean bean = new Gson().fromJson(json, LeomaInteractionBean.class);
        return Leoma.getInstance().LeomaInterActionDispatcher(bean, this);
    }

    /** The reply the page got through window.Leoma.CallBack, or null. */
    synchronized String reply() {
        for (String script : scripts) {
            if (script.startsWith("window.Leoma.CallBack(\"cb\",")) {
                return script.substring("window.Leoma.CallBack(\"cb\",".length(), script.length() - 1);
            }
        }
        return null;
    }

    @Override
    public synchronized void executeJS(String script, ValueCallback evaluateJscallback) {
        scripts.add(script);
    }

    @Override
    public View getWebView() {
        return null;
    }

    @Override
    public String getFrameTitle() {
        return null;
    }

    @Override
    public void setFrameTitle(String title) {
    }

    @Override
    public void setJsBackMethod(String jsBackMethod) {
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
    }

    @Override
    public void loadMidPage(String url) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
    }

    /** The web screen a page runs in (NativeComponent.share needs one on the activity stack). */
    public static class WebScreen extends BaseCorpWebActivity {
        @Override
        public WebViewComponent getLoadingWebView() {
            return null;
        }

        @Override
        public WebViewComponent getFragmentByUrl(String url) {
            return null;
        }
    }
}
