package com.selvetix.group.ui.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.model.http.LoopbackAppServer;
import com.selvetix.htkjtrip.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

/**
 * The error paths of the app server's jobs: with the server down, or
 * answering garbage or a server error, the app still opens its first page, shows no ad and no
 * update prompt, and the page's bind call still answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorPathsTest {

    private final AppHost host = new AppHost();
    private final LoopbackAppServer server = new LoopbackAppServer();

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void assertFirstPageWithoutAdOrPrompt() throws Exception {
        host.launch(LaunchActivity.class, null);
        host.tap("common_boot_permission_positive_btn");
        assertTrue(host.screen(), host.top() instanceof WebViewActivity);
        assertTrue(host.screen(), host.screen().contains("webview: " + Config.LAUNCH_URL));
        assertNull(host.top().findViewById(R.id.adViewPager));
        if (!server.requests.isEmpty()) {
            // The update answer was asked for; let it arrive.
            server.await("/corpApi/basic/basicData/appVersion", 10000);
            host.settle();
        }
        assertNull(host.screen(), host.dialog());
    }

    @Test
    public void serverDown() throws Exception {
        server.startDown();
        assertFirstPageWithoutAdOrPrompt();

        host.evaluated();
        host.callPage("LeomaCore", "Invoke",
                "{\"handler\":\"DeviceApp.bind_device\",\"interAction\":2,\"callBack\":\"cb\",\"data\":\"user-token-1\"}");
        host.console("Uncaught ReferenceError: x is not defined");
        List<String> js = host.evaluated();
        assertTrue(js.toString(), js.contains("javascript:window.Leoma.CallBack(\"cb\",{\"status\":{\"code\":0}})"));
        assertTrue(host.top() instanceof WebViewActivity);
    }

    @Test
    public void malformedAnswers() throws Exception {
        server.start();
        server.answer("/corpApi/basic/ads/detail", new MockResponse().setBody("<html>maintenance</html>"));
        server.answer("/corpApi/basic/basicData/appVersion", new MockResponse().setBody("{\"code\":0,\"data\":"));
        assertFirstPageWithoutAdOrPrompt();
    }

    @Test
    public void serverErrors() throws Exception {
        server.start();
        server.answer("/corpApi/basic/ads/detail", new MockResponse().setResponseCode(500).setBody("{\"code\":500}"));
        server.answer("/corpApi/basic/basicData/appVersion", new MockResponse().setResponseCode(503));
        assertFirstPageWithoutAdOrPrompt();
    }

    @Test
    public void emptyAnswers() throws Exception {
        server.start();
        server.answer("/corpApi/basic/ads/detail", new MockResponse().setResponseCode(204));
        server.answer("/corpApi/basic/basicData/appVersion", new MockResponse().setResponseCode(204));
        assertFirstPageWithoutAdOrPrompt();
    }
}
