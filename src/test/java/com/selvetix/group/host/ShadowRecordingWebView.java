package com.selvetix.group.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host part: Robolectric's WebView keeps only the last script the app evaluated; the start command
 * and the tests show every one, in order, as the page would receive them. It also keeps the page
 * loads the app asks for (loadUrl, postUrl) until the host's engine (WebEngine) plays them, and the
 * page's localStorage, whose reads the app makes by script.
 */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {

    /** Web views with page loads the engine has not started yet. */
    static final List<ShadowRecordingWebView> waiting = new ArrayList<>();

    private static final Pattern STORAGE_READ =
            Pattern.compile("localStorage\\.getItem\\(\\s*['\"]([^'\"]*)['\"]\\s*\\)");

    @RealObject
    WebView realView;

    private final List<String> evaluated = new ArrayList<>();
    final List<WebEngine.Navigation> pending = new ArrayList<>();
    /** The page's localStorage (what the page's own scripts would have stored). */
    public final Map<String, String> localStorage = new HashMap<>();
    /** Counts page loads; a load whose number is no longer current was cancelled. */
    int generation;
    /** The document the engine shows, and its title. */
    String document;
    String title;

    /** Changes when the test environment is reset: loads of an earlier test then end unseen. */
    static volatile int epoch;

    @Resetter
    public static void reset() {
        epoch++;
        synchronized (waiting) {
            waiting.clear();
        }
        ShadowWebView.reset();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        super.evaluateJavascript(script, callback);
        Matcher read = script == null ? null : STORAGE_READ.matcher(script);
        if (callback != null && read != null && read.find()) {
            // As a WebView does: the script's result, as JSON, on the main thread a moment later.
            final String value = localStorage.get(read.group(1));
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value == null ? "null" : quote(value)));
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url != null && url.startsWith("javascript:")) {
            evaluated.add(url);
        } else {
            queue(new WebEngine.Navigation(url, "GET", null, additionalHttpHeaders, false));
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        queue(new WebEngine.Navigation(url, "POST", postData, null, false));
        super.loadUrl(url, null);
    }

    @Implementation
    protected void stopLoading() {
        generation++;
        pending.clear();
    }

    private void queue(WebEngine.Navigation navigation) {
        generation++;
        pending.clear();
        pending.add(navigation);
        synchronized (waiting) {
            if (!waiting.contains(this)) {
                waiting.add(this);
            }
        }
    }

    /** A page-initiated load the app did not take over becomes the view's URL, as with loadUrl. */
    void commit(String url) {
        super.loadUrl(url, null);
        generation++;
    }

    /** The scripts evaluated since the last call. */
    public List<String> takeEvaluated() {
        List<String> taken = new ArrayList<>(evaluated);
        evaluated.clear();
        return taken;
    }

    /** A JavaScript string literal, as a WebView hands back a script's string result. */
    static String quote(String value) {
        return new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(value);
    }
}
