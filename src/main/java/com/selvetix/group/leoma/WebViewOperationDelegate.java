package com.selvetix.group.leoma;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.webkit.ValueCallback;

/**
 * What the bridge (Leoma, its handlers, LeomaInterface, H5CommonPlugin) and the page container
 * need from a web view. CorpWebView implements it.
 */
public interface WebViewOperationDelegate {

    /**
     * The view that shows the page, for posting to its thread and for layout.
     */
    View getWebView();

    /**
     * Runs the script in the page; the callback receives the script's result.
     */
    void executeJS(String script, ValueCallback evaluateJscallback);

    String getFrameTitle();

    void setFrameTitle(String title);

    /**
     * The page's JavaScript function that handles the back key.
     */
    void setJsBackMethod(String jsBackMethod);

    void setLayerType(int layerType, Paint paint);

    void loadMidPage(String url);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * @return true when the back press was handled by the page.
     */
    boolean onBackPressed();

    void onDestroy();
}
