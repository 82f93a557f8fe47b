package com.selvetix.group.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.host.WebTestServer;
import com.selvetix.group.scan.ScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** Deep link into SplashActivity, CorpWebViewActivity and the language of the screens. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndScreensTest {

    private WebTestServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new WebTestServer();
        server.pages.put("/travel/orders.html", WebTestServer.page("Orders"));
        host = server.startApp();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void deepLinkOpensThePageOnTheAppsHost() {
        // htkjtrip://host:port/travel/orders.html: the scheme becomes the app host's scheme
        Uri page = Uri.parse(Config.PRODUCTION_URL + "orders.html");
        Uri link = page.buildUpon().scheme("htkjtrip").build();
        Intent intent = new Intent(Intent.ACTION_VIEW, link).setPackage(host.app().getPackageName());
        assertEquals(SplashActivity.class.getName(),
                host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        host.launch(SplashActivity.class, intent);
        String screen = host.screen();
        assertTrue(screen, screen.contains("webview: " + page));
        assertTrue(screen, screen.contains("page: Orders"));
    }

    @Test
    public void corpWebViewActivityShowsItsUrl() {
        ARouter.getInstance().build("/Business/CorpWebViewActivity")
                .withString("url", Config.PRODUCTION_URL + "orders.html").navigation(host.top());
        host.settle();
        assertTrue(host.top() instanceof CorpWebViewActivity);
        assertTrue(host.screen().contains("page: Orders"));
        host.top().recreate();
        host.settle();
        String screen = host.screen();
        assertTrue(screen, host.top() instanceof CorpWebViewActivity);
        assertEquals(screen, 1, ((CorpWebViewActivity) host.top()).getSupportFragmentManager().getFragments().size());
        assertTrue(screen, screen.contains("page: Orders"));
    }

    @Test
    public void screensUseTheChosenLanguage() {
        Config.CURRENT_LANGUAGE = "en";
        host.launch(SimpleWebViewActivity.class, new Intent());
        Locale locale = host.top().getResources().getConfiguration().getLocales().get(0);
        assertEquals("en", locale.getLanguage());

        MyContextWrapper.wrap(host.app(), "cht");
        assertEquals("zh", host.app().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
