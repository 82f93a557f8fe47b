package com.selvetix.group.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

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

/** Job P8: the update prompt after the app server's basicData/appVersion answer (WebViewActivity.checkUpdate). */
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

    private Intent browserOpened() {
        Intent opened = null;
        for (Intent intent : host.external) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                opened = intent;
            }
        }
        return opened;
    }

    @Test
    public void optionalUpdateOffersCancelAndOkOpensTheDownload() throws Exception {
        offer("2.0.0", download, false);
        startToFirstPage();

        RecordedRequest asked = server.requestsTo(VERSION).get(0);
        JSONObject body = new JSONObject(asked.getBody().readUtf8());
        assertEquals("Android", body.getString("deviceType"));
        assertEquals("1.0.0", body.getString("versionName"));

        Dialog prompt = host.dialog();
        assertNotNull(host.screen(), prompt);
        assertTrue(host.screen().contains("Version 2.0.0 is out"));
        assertNotNull(prompt.findViewById(R.id.ios_confirm_negative_btn));

        host.tap("ios_confirm_positive_btn");
        assertEquals(download, browserOpened().getDataString());
        assertNull(host.dialog());
    }

    @Test
    public void optionalUpdateCanBeDeclined() {
        offer("2.0.0", download, false);
        startToFirstPage();
        assertNotNull(host.dialog());

        host.tap("ios_confirm_negative_btn");
        assertNull(host.dialog());
        assertNull(browserOpened());
        assertTrue(host.top() instanceof WebViewActivity);
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndStaysAfterTheDownloadOpens() {
        offer("2.0.0", download, true);
        startToFirstPage();
        Dialog prompt = host.dialog();
        assertNotNull(prompt);
        assertNull("a forced update has no Cancel", prompt.findViewById(R.id.ios_confirm_negative_btn));

        host.back();
        assertNotNull("Back does not close a forced update", host.dialog());
        assertFalse(host.top().isFinishing());

        host.tap("ios_confirm_positive_btn");
        assertEquals(download, browserOpened().getDataString());
        assertNotNull("the forced prompt stays", host.dialog());
        host.back();
        assertNotNull(host.dialog());
    }

    @Test
    public void noPromptForTheInstalledVersion() {
        offer("1.0.0", download, true);
        startToFirstPage();
        assertEquals(1, server.requestsTo(VERSION).size());
        assertNull(host.dialog());
    }

    @Test
    public void noPromptWithoutADownloadAddress() {
        offer("2.0.0", "", false);
        startToFirstPage();
        assertEquals(1, server.requestsTo(VERSION).size());
        assertNull(host.dialog());
    }
}
