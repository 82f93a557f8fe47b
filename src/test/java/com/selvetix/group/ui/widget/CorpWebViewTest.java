package com.selvetix.group.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.host.ShadowRecordingWebView;
import com.selvetix.group.host.WebTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** CorpWebView's WebViewClient and WebChromeClient, driven by the host's WebView engine. */
@RunWith(RobolectricTestRunner.class)
public class CorpWebViewTest {

    private WebTestServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new WebTestServer();
        server.pages.put("/travel/orders.html", WebTestServer.page("Orders"));
        server.pages.put("/travel/login.html", WebTestServer.page("Login"));
        server.pages.put("/pay", WebTestServer.page("Partner"));
        host = server.startApp();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private RecordedRequest requestFor(String path) throws InterruptedException {
        RecordedRequest request;
        while ((request = server.server.takeRequest(5, TimeUnit.SECONDS)) != null) {
            if (request.getPath().equals(path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void pageLoadFetchesThroughTheAppInjectsTheBridgeKeepsTheTokenAndLoginClearsCookies() throws Exception {
        RecordedRequest home = requestFor("/travel/");
        assertNotNull(home);
        assertNotNull("the app's own headers", home.getHeader("versionName"));
        assertTrue(host.screen().contains("page: Home"));

        WebView page = host.webView();
        ((ShadowRecordingWebView) Shadow.extract(page)).localStorage.put("tokenObj", "{\"content\":\"tok123\"}");
        host.evaluated();
        host.navigate(Config.PRODUCTION_URL + "orders.html");
        List<String> scripts = host.evaluated();
        assertTrue(scripts.toString(), scripts.stream().anyMatch(s -> s.contains("window.Leoma")));
        assertTrue(host.screen().contains("page: Orders"));
        assertEquals("tok123", host.app().getSharedPreferences("NativeStorageToken", Context.MODE_PRIVATE)
                .getString("NativeStorageToken", null));

        CookieManager.getInstance().setCookie(Config.PRODUCTION_URL, "session=abc");
        host.navigate(Config.PRODUCTION_URL + "login.html#/Login");
        assertNull(CookieManager.getInstance().getCookie(Config.PRODUCTION_URL));
    }

    @Test
    public void loadErrorShowsTheMaskAndRetryReloads() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        host.navigate("http://localhost:" + closedPort + "/travel/orders.html");
        assertNotNull(host.screen(), CorpSplashView.getInstance());
        assertTrue(CorpSplashView.getInstance().isShowing());
        assertNotNull(host.top().findViewById(com.selvetix.htkjtrip.R.id.btn_refresh));

        while (server.server.takeRequest(100, TimeUnit.MILLISECONDS) != null) {
            // the requests so far
        }
        host.tap("btn_refresh");
        assertNotNull("Retry loads the page again", requestFor("/travel/"));
        assertFalse(CorpSplashView.getInstance().isShowing());
        assertTrue(host.screen().contains("page: Home"));

        // the page's screen ends: the mask built for it is let go
        host.top().finish();
        host.settle();
        assertNull(CorpSplashView.getInstance());
    }

    @Test
    public void certificateErrorsAreCancelledAndAMissingBridgeReloads() throws Exception {
        // a loopback HTTPS server whose certificate nobody trusts
        File keys = File.createTempFile("untrusted", ".p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "page", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        try (MockWebServer untrusted = new MockWebServer()) {
            untrusted.useHttps(tls.getSocketFactory(), false);
            untrusted.start();
            // a partner page (the app leaves its document to the WebView)
            host.navigate(untrusted.url("/pay?partner=xiaojukeji.com").toString());
            String screen = host.screen();
            assertTrue(screen, screen.contains("certificate error: the app cancelled the load"));
        }

        while (server.server.takeRequest(100, TimeUnit.MILLISECONDS) != null) {
            // the requests so far
        }
        assertTrue(host.console("Uncaught ReferenceError: Leoma is not defined"));
        assertNotNull("the page is loaded again", requestFor("/travel/"));
    }

    @Test
    public void urlRules() throws Exception {
        host.navigate("tel://10086");
        Intent dial = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        host.navigate("weixin://wap/pay?prepayid=1");
        assertEquals("weixin://wap/pay?prepayid=1", host.external.get(host.external.size() - 1).getDataString());

        host.navigate("alipays://platformapi/startapp?appId=1");
        assertEquals("alipays://platformapi/startapp?appId=1", host.external.get(host.external.size() - 1).getDataString());

        int handedOver = host.external.size();
        String before = host.webView().getUrl();
        host.navigate("wtloginmqq://ptlogin/qlogin");
        host.navigate("history://back");
        assertEquals("swallowed", handedOver, host.external.size());
        assertEquals(before, host.webView().getUrl());
        // a page whose address merely contains "history" loads
        host.navigate(Config.PRODUCTION_URL + "history.html");
        assertEquals(Config.PRODUCTION_URL + "history.html", host.webView().getUrl());

        // a partner's payment page is loaded again with the partner's Referer
        host.navigate(server.server.url("/pay?from=open.es.xiaojukeji.com").toString());
        RecordedRequest pay = requestFor("/pay?from=open.es.xiaojukeji.com");
        assertEquals("https://open.es.xiaojukeji.com", pay.getHeader("Referer"));

        // leomacmd://navi opens the page the command names
        String navi = "{\"frame\":{\"site\":\"" + Config.PRODUCTION_URL + "orders.html\"},\"navi\":0}";
        host.navigate("leomacmd://navi?" + URLEncoder.encode(navi, "utf-8"));
        assertTrue(host.screen(), host.screen().contains("webview: " + Config.PRODUCTION_URL + "orders.html"));

        // a WeCom sign-in return goes to the SSO page
        host.webView().loadUrl("wxworklocal://auth?code=abc");
        assertEquals(Config.PRODUCTION_URL + "homeNew.html#/Login/ssoLoginHandle?code=abc",
                shadowOf(host.webView()).getLastLoadedUrl());
    }

    @Test
    public void aPageOpenedWithFrameDataIsPostedWithItsBody() throws Exception {
        String navi = "{\"frame\":{\"site\":\"" + Config.PRODUCTION_URL + "orders.html\",\"data\":{\"orderId\":\"42\"}},\"navi\":0}";
        host.navigate("leomacmd://navi?" + URLEncoder.encode(navi, "utf-8"));
        RecordedRequest orders = requestFor("/travel/orders.html");
        assertEquals("POST", orders.getMethod());
        assertTrue(orders.getBody().readUtf8().contains("orderId=42"));
        assertTrue(host.screen().contains("page: Orders"));
    }

    @Test
    public void backOnAnAlertAnswersThePage() {
        host.screen();
        host.alert("Saved");
        host.back();
        String screen = host.screen();
        assertTrue(screen, screen.contains("alert(\"Saved\") returned"));
    }

    @Test
    public void pageDialogsGeolocationAndFileChooser() {
        host.screen();
        assertTrue(host.confirm("Leave?"));
        host.tap("ios_confirm_positive_btn");
        assertTrue(host.screen().contains("confirm(\"Leave?\") returned true"));

        host.confirm("Leave?");
        host.tap("ios_confirm_negative_btn");
        String screen = host.screen();
        assertTrue(screen, screen.contains("confirm(\"Leave?\") returned false"));

        host.alert("Saved");
        host.tap("ios_confirm_positive_btn");
        assertTrue(host.screen().contains("alert(\"Saved\") returned"));

        // The page's position request asks the user: Cancel refuses it, OK allows it.
        host.geolocation();
        screen = host.screen();
        assertTrue(screen, screen.contains("wants to use your location") && !screen.contains("allow="));
        host.tap("ios_confirm_negative_btn");
        assertTrue(host.screen().contains("allow=false"));
        host.geolocation();
        host.tap("ios_confirm_positive_btn");
        assertTrue(host.screen().contains("allow=true"));

        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(host.fileChooser("image/*"));
        host.answerOtherApp("content://media/external/images/1");
        screen = host.screen();
        assertTrue(screen, screen.contains("file chooser returned [content://media/external/images/1]"));
    }
}
