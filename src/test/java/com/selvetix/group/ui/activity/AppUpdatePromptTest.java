package com.selvetix.group.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.model.http.LoopbackAppServer;
import com.selvetix.htkjtrip.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.RecordedRequest;

/** The update prompt after the app server's basicData/appVersion answer (WebViewActivity.checkUpdate). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePromptTest {

    private static final String VERSION = "/corpApi/basic/basicData/appVersion";
    private final AppHost host = new AppHost();
    private final LoopbackAppServer server = new LoopbackAppServer();
    private String download;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.answerData("/corpApi/basic/ads/detail", "null");
        download = server.url("/download/travel-2.0.0.apk");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void offer(String versionName, String downloadUrl, boolean force) {
        server.answerData(VERSION, "{\"webViewCacheKey\":\"k1\",\"appUpdate\":{\"versionName\":\"" + versionName
                + "\",\"downloadUrl\":\"" + downloadUrl + "\",\"info\":\"Version " + versionName
                + " is out\",\"forceUpdate\":" + force + "}}");
    }

    private void startToFirstPage() {
        host.launch(LaunchActivity.class, null);
        host.tap("common_boot_permission_positive_btn");
        assertTrue(host.screen(), host.top() instanceof WebViewActivity);
    }

    /** Settles until the update answer was handled: a prompt is shown, or the time is up. */
    private Dialog prompt() {
        long end = System.currentTimeMillis() + 10000;
        while (host.dialog() == null && System.currentTimeMillis() < end) {
            host.settle();
        }
        return host.dialog();
    }

    /** The address of the download the app handed to the system's DownloadManager, if any. */
    private String downloadStarted() {
        DownloadManager downloads = (DownloadManager) host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        if (shadowOf(downloads).getRequestCount() == 0) {
            return null;
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(CorpConfig.downloadID);
        return request == null ? null : shadowOf(request).getUri().toString();
    }

    @Test
    public void optionalUpdateOffersCancelAndOkStartsTheDownload() throws Exception {
        offer("2.0.0", download, false);
        startToFirstPage();

        RecordedRequest asked = server.requestsTo(VERSION).get(0);
        JSONObject body = new JSONObject(asked.getBody().readUtf8());
        assertEquals("Android", body.getString("deviceType"));
        assertEquals("1.0.0", body.getString("versionName"));

        Dialog prompt = prompt();
        assertNotNull(host.screen(), prompt);
        assertTrue(host.screen().contains("Version 2.0.0 is out"));
        assertNotNull(prompt.findViewById(R.id.ios_confirm_negative_btn));

        host.tap("ios_confirm_positive_btn");
        assertEquals(download, downloadStarted());
        assertNull(host.dialog());
    }

    @Test
    public void optionalUpdateCanBeDeclined() {
        offer("2.0.0", download, false);
        startToFirstPage();
        assertNotNull(prompt());

        host.tap("ios_confirm_negative_btn");
        assertNull(host.dialog());
        assertNull(downloadStarted());
        assertTrue(host.top() instanceof WebViewActivity);
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndStaysAfterTheDownloadStarts() {
        offer("2.0.0", download, true);
        startToFirstPage();
        Dialog prompt = prompt();
        assertNotNull(prompt);
        assertNull("a forced update has no Cancel", prompt.findViewById(R.id.ios_confirm_negative_btn));

        host.back();
        assertNotNull("Back does not close a forced update", host.dialog());
        assertFalse(host.top().isFinishing());

        host.tap("ios_confirm_positive_btn");
        assertEquals(download, downloadStarted());
        assertNotNull("the forced prompt stays", host.dialog());
        host.back();
        assertNotNull(host.dialog());
    }

    @Test
    public void noPromptForTheInstalledVersion() throws Exception {
        offer("1.0.0", download, true);
        startToFirstPage();
        assertNotNull(server.await(VERSION, 10000));
        host.settle();
        assertNull(host.dialog());
    }

    /** Waits until the app asked for the version n times, then lets it handle the answer. */
    private void versionAsked(int n) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (server.requestsTo(VERSION).size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        host.settle();
    }

    @Test
    public void theWebCacheIsCleanedWhenItsKeyChanges() throws Exception {
        server.answerData(VERSION, "{\"webViewCacheKey\":\"k1\"}");
        startToFirstPage();
        versionAsked(1);
        assertEquals("k1", SharedPreferenceUtils.getString("sp_webview_cache_key", ""));
        host.restart(LaunchActivity.class, null);
        versionAsked(2);
        assertFalse("the same key keeps the cache", CorpConfig.isWebViewCleanCahce);

        server.answerData(VERSION, "{\"webViewCacheKey\":\"k2\"}");
        host.restart(LaunchActivity.class, null);
        versionAsked(3);
        assertTrue("a new key cleans it", CorpConfig.isWebViewCleanCahce);
        assertEquals("k2", SharedPreferenceUtils.getString("sp_webview_cache_key", ""));
    }

    @Test
    public void noPromptWithoutADownloadAddress() throws Exception {
        offer("2.0.0", "", false);
        startToFirstPage();
        assertNotNull(server.await(VERSION, 10000));
        host.settle();
        assertNull(host.dialog());
    }
}
