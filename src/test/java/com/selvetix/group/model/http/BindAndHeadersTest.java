package com.selvetix.group.model.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.lzy.okgo.OkGo;
import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.ui.activity.LaunchActivity;
import com.selvetix.group.ui.activity.WebViewActivity;
import com.selvetix.group.util.CookieUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import ctrip.android.pushsdkv2.utils.StorageUtil;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The page binds the stored push token to its user (HttpApis.bindPushToken); and the
 * app's OkGo client: its header interceptor and the cookie bridge between OkHttp and the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class BindAndHeadersTest {

    private static final String BIND = "/travel/Account/BindDevice";
    private final AppHost host = new AppHost();
    private final LoopbackAppServer server = new LoopbackAppServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        server.answerData("/corpApi/basic/ads/detail", "null");
        server.answerData("/corpApi/basic/basicData/appVersion", "{}");
        server.answerData(BIND, "true");
        server.answer("/travel/echo", new MockResponse().setBody("ok"));
        // CookieUtils keeps the CookieManager of the process it first ran in; Robolectric gives
        // every test a new one, so hand it this test's, as a fresh process would have.
        Field manager = CookieUtils.class.getDeclaredField("cookieManager");
        manager.setAccessible(true);
        manager.set(null, CookieManager.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        server.stop();
    }

    private void startToFirstPage() {
        host.launch(LaunchActivity.class, null);
        host.tap("common_boot_permission_positive_btn");
        assertTrue(host.screen(), host.top() instanceof WebViewActivity);
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** A GET through the client the app installed in OkGo (MainApplication.initHttpClient). */
    private static void get(String url, String callerHeader) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (callerHeader != null) {
            request.header("X-Caller", callerHeader);
        }
        OkGo.getInstance().getOkHttpClient().newCall(request.build()).execute().close();
    }

    private RecordedRequest bindFromThePage(String userToken) throws Exception {
        host.callPage("LeomaCore", "Invoke",
                "{\"handler\":\"DeviceApp.bind_device\",\"interAction\":2,\"callBack\":\"cb\",\"data\":\"" + userToken + "\"}");
        return server.await(BIND, 10000);
    }

    @Test
    public void bindPostsTheStoredPushToken() throws Exception {
        // The push channel stored its token in an earlier run; this process has none in memory yet.
        StorageUtil.savePushToken(CorpConfig.appContext, "HW_push-token-7", "HW_");
        StorageUtil.setMemoryPushToken(null);
        startToFirstPage();

        RecordedRequest bind = bindFromThePage("user-token-1");
        assertNotNull("no BindDevice request", bind);
        assertEquals("POST", bind.getMethod());
        Map<String, String> form = form(bind);
        assertEquals("HW_push-token-7", form.get("push_token"));
        assertEquals("user-token-1", form.get("token"));
        assertEquals("android", form.get("platform"));
        assertEquals(CorpConfig.appContext.getPackageName(), form.get("identifier"));
        assertEquals(Config.SYSTEM_LANGUAGE.toUpperCase(), form.get("language"));
    }

    @Test
    public void requestsCarryTheTokenCookieAsHeaderAndCookie() throws Exception {
        startToFirstPage();
        // The page's login left its token cookie on the home site.
        CookieManager.getInstance().setCookie(Config.PRODUCTION_URL, "token=cookie-token-5");

        RecordedRequest bind = bindFromThePage("user-token-1");
        assertNotNull(bind);
        assertEquals("cookie-token-5", bind.getHeader("token"));
        assertTrue(bind.getHeader("Cookie"), bind.getHeader("Cookie").contains("token=cookie-token-5"));
        assertEquals("1.0.0", bind.getHeader("versionName"));
        assertEquals("*/*", bind.getHeader("Accept"));
        assertNotNull(bind.getHeader("ctripecName"));
        assertTrue(bind.getHeader("User-Agent"), bind.getHeader("User-Agent").endsWith("_1.0.0"));
    }

    @Test
    public void tokenHeaderFallsBackToTheStoredTokenAndCallersHeadersAreReplaced() throws Exception {
        startToFirstPage();

        get(server.url("/travel/echo"), "page");
        RecordedRequest plain = server.await("/travel/echo", 5000);
        assertNull("no token anywhere: no token header", plain.getHeader("token"));
        assertNull("the interceptor replaces the caller's headers", plain.getHeader("X-Caller"));

        CorpConfig.appContext.getSharedPreferences("NativeStorageToken", Context.MODE_MULTI_PROCESS)
                .edit().putString("NativeStorageToken", "stored-token-3").commit();
        get(server.url("/travel/echo"), null);
        assertEquals("stored-token-3", server.requestsTo("/travel/echo").get(1).getHeader("token"));

        CookieManager.getInstance().setCookie(Config.PRODUCTION_URL, "token=cookie-token-5");
        get(server.url("/travel/echo"), null);
        assertEquals("the cookie wins", "cookie-token-5", server.requestsTo("/travel/echo").get(2).getHeader("token"));
    }

    @Test
    public void aCookieWithoutValueDoesNotStopRequests() throws Exception {
        startToFirstPage();
        // The page set a bare flag cookie next to its session cookie.
        CookieManager.getInstance().setCookie(server.url("/travel/echo"), "visited");
        CookieManager.getInstance().setCookie(server.url("/travel/echo"), "session=s-9");

        get(server.url("/travel/echo"), null);
        RecordedRequest echo = server.await("/travel/echo", 5000);
        assertTrue(echo.getHeader("Cookie"), echo.getHeader("Cookie").contains("session=s-9"));
    }

    @Test
    public void cookiesTheServerSetsReachTheWebView() throws Exception {
        startToFirstPage();
        server.answer("/travel/login", new MockResponse().addHeader("Set-Cookie", "session=s-9; Path=/").setBody("ok"));

        get(server.url("/travel/login"), null);
        String cookies = CookieManager.getInstance().getCookie(server.url("/travel/login"));
        assertNotNull(cookies);
        assertTrue(cookies, cookies.contains("session=s-9"));
    }
}
