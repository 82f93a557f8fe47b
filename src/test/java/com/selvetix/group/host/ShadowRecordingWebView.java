package com.selvetix.group.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Host part: Robolectric's WebView keeps only the last script the app evaluated; the start command
 * and the tests show every one, in order, as the page would receive them.
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {

    private final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) {
            evaluated.add(url);
        }
        super.loadUrl(url);
    }

    /** The scripts evaluated since the last call. */
    public List<String> takeEvaluated() {
        List<String> taken = new ArrayList<>(evaluated);
        evaluated.clear();
        return taken;
    }
}
