package com.selvetix.group.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.selvetix.group.host.AppHost;
import com.selvetix.group.model.http.LoopbackAppServer;
import com.selvetix.group.ui.activity.LaunchActivity;
import com.selvetix.group.ui.activity.SimpleWebViewActivity;
import com.selvetix.group.ui.activity.WebViewActivity;
import com.selvetix.htkjtrip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;

/** The start-up ad the app server names (ads/detail) over the first page. */
@RunWith(RobolectricTestRunner.class)
public class StartupAdTest {

    private static final String ADS = "/corpApi/basic/ads/detail";
    private final AppHost host = new AppHost();
    private final LoopbackAppServer server = new LoopbackAppServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // No update to offer, so no prompt covers the ad.
        server.answerData("/corpApi/basic/basicData/appVersion", "{}");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.answerBytes("/ads/ad-1x.png", "image/png", png.toByteArray());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void answerAd(String adsUrl, String... images) {
        StringBuilder urls = new StringBuilder();
        for (String image : images) {
            urls.append(urls.length() == 0 ? "" : ",").append('"').append(server.url(image)).append('"');
        }
        server.answerData(ADS, "{\"adsUrl\":\"" + adsUrl + "\",\"imageUrls\":[" + urls + "]}");
    }

    private void startToFirstPage() {
        host.launch(LaunchActivity.class, null);
        host.tap("common_boot_permission_positive_btn");
        assertTrue(host.screen(), host.top() instanceof WebViewActivity);
    }

    private boolean adShown() {
        return host.top().findViewById(R.id.adViewPager) != null;
    }

    @Test
    public void adShowsItsImageAndSkipClosesIt() throws Exception {
        answerAd(server.url("/travel/ad.html"), "/ads/ad-1x.png", "/ads/ad-2x.png", "/ads/ad-3x.png");
        startToFirstPage();

        RecordedRequest adRequest = server.requestsTo(ADS).get(0);
        assertEquals("APP", adRequest.getHeader("source"));
        assertTrue(adShown());
        // The device reports the ad picture visible, as Android's view root does once the page is
        // on screen (Robolectric's does not for views added later); Fresco then fetches it. A
        // density-1 screen gets the first image.
        host.top().findViewById(R.id.ad_img).onVisibilityAggregated(true);
        assertNotNull("the ad image was not fetched", server.await("/ads/ad-1x.png", 10000));
        assertTrue(server.requestsTo("/ads/ad-2x.png").isEmpty());

        host.tap("skipView");
        assertTrue(host.top() instanceof WebViewActivity);
        assertTrue(!adShown());
    }

    @Test
    public void tappingTheAdOpensItsPage() {
        String page = server.url("/travel/ad.html");
        answerAd(page, "/ads/ad-1x.png");
        startToFirstPage();

        host.tap("detailClickView");
        assertTrue(host.top() instanceof SimpleWebViewActivity);
        assertTrue(host.screen(), host.screen().contains("webview: " + page));
    }

    @Test
    public void adClosesByItselfAfterThreeSeconds() {
        answerAd(server.url("/travel/ad.html"), "/ads/ad-1x.png");
        startToFirstPage();
        assertTrue(adShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
        host.settle();
        assertTrue(!adShown());
    }

    @Test
    public void tappingAnAdWithoutAPageClosesIt() {
        answerAd("", "/ads/ad-1x.png");
        startToFirstPage();
        assertTrue(adShown());
        host.tap("detailClickView");
        assertTrue(host.top() instanceof WebViewActivity);
        assertTrue(!adShown());
    }

    @Test
    public void anAdWithoutImagesShowsNothing() {
        answerAd(server.url("/travel/ad.html"));
        startToFirstPage();
        assertTrue(!adShown());
        assertNull(host.dialog());
    }
}
