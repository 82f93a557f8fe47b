package com.selvetix.group.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.host.WebTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/** Network changes (NetWorkReceiver, CorpNetworkUtils) and the web view's reload (WebviewReloadOptimize). */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    private WebTestServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new WebTestServer();
        host = server.startApp();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void losingTheNetworkAlertsAtMostOnceAMinute() {
        host.network("none");
        assertNotNull(host.screen(), host.dialog());
        assertTrue(host.screen().contains("No network connection"));
        host.tap("ios_confirm_positive_btn");

        host.network("wifi");
        host.network("none");
        assertNull("again within the minute: no alert", host.dialog());

        // a minute passes (the rule reads the JVM's wall clock, so the last alert's time moves back)
        long shownAt = ReflectionHelpers.getStaticField(CorpNetworkUtils.class, "updateNetStatusTimestamp");
        ReflectionHelpers.setStaticField(CorpNetworkUtils.class, "updateNetStatusTimestamp", shownAt - 61000);
        host.network("none");
        assertNotNull(host.dialog());
    }

    @Test
    public void aPageThatDoesNotFinishIsReloaded() throws Exception {
        host.network("wifi");
        server.pages.put("/travel/slow.html", WebTestServer.page("Slow"));
        server.server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            private final okhttp3.mockwebserver.Dispatcher pages = server.server.getDispatcher();

            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/travel/slow.html")) {
                    return pages.dispatch(request).setHeadersDelay(20, TimeUnit.SECONDS);
                }
                return pages.dispatch(request);
            }
        });
        while (server.server.takeRequest(100, TimeUnit.MILLISECONDS) != null) {
            // the requests so far
        }
        host.pageWaitMillis = 0;
        host.navigate(Config.PRODUCTION_URL + "slow.html");

        // on WiFi the page gets 10 seconds, then it is loaded again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.pageWaitMillis = 15000;
        host.settle();
        RecordedRequest request;
        boolean reloaded = false;
        while ((request = server.server.takeRequest(3, TimeUnit.SECONDS)) != null) {
            reloaded |= request.getPath().equals("/travel/");
        }
        assertTrue(reloaded);
    }
}
