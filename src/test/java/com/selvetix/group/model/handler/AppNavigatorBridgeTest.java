package com.selvetix.group.model.handler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.http.TravelHTTPClient;
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.model.event.NotifyLoadResultEvent;
import com.selvetix.group.ui.activity.BaseCorpActivity;
import com.selvetix.group.ui.activity.WebViewActivity;
import com.selvetix.group.ui.fragment.WebViewComponent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.selvetix.group.model.handler.BridgeCalls.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AppNavigator.* and the page stack of WebViewActivity as a page drives them
 * through LeomaCore.Invoke.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNavigatorBridgeTest {
    private BridgeCalls bridge;
    private Application app;
    private MockWebServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<NotifyLoadResultEvent> loadResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        bridge = new BridgeCalls();
        app = RuntimeEnvironment.getApplication();
        // The page container asks the app server for updates: answer it on loopback.
        server = new MockWebServer();
        server.start();
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setResponseCode(404));
        }
        TravelHTTPClient.getInstance().updateRetrofitBaseUrl(server.url("/corpApi/basic/").toString());
    }

    @After
    public void tearDown() throws Exception {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        server.shutdown();
    }

    @Subscribe
    public void onLoadResult(NotifyLoadResultEvent event) {
        loadResults.add(event);
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    private static String frame(String site) {
        return "{\"navi\":0,\"frame\":{\"site\":\"" + site + "\"}}";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initFrameOpensThePageContainer() throws Exception {
        start(BaseCorpActivity.class, null);
        String site = Config.PRODUCTION_URL + "order.html#/list";
        bridge.sync("AppNavigator.init_frame", frame(site));

        Intent open = BridgeCalls.awaitStartedActivity(5000);
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        InitFrame pageData = (InitFrame) open.getSerializableExtra("pageData");
        assertEquals(site, pageData.getFrame().getSite());
        assertTrue(pageData.isPush());

        assertEquals(99, code(bridge.async("AppNavigator.init_frame", "null")));
    }

    @Test
    public void pageStackPushTitleBackAndExitOnTheHomePage() throws Exception {
        start(BaseCorpActivity.class, null);
        String home = Config.PRODUCTION_URL + "index.html#/index/home";
        String detail = Config.PRODUCTION_URL + "order.html#/detail";

        bridge.sync("AppNavigator.init_frame", frame(home));
        ActivityController<WebViewActivity> container = start(WebViewActivity.class, BridgeCalls.awaitStartedActivity(5000));
        WebViewActivity activity = container.get();
        idle();
        assertEquals(home, activity.getLoadingWebView().getSiteUrl());

        // frame_title titles the current page.
        assertEquals(0, code(bridge.async("AppNavigator.frame_title", "\"My trips\"")));
        idle();
        assertEquals("My trips", activity.getLoadingWebView().getFrameTitle());
        TextView barTitle = activity.getLoadingWebView().getView().findViewById(com.ctrip.ct.corpdebug.R.id.tv_title);
        assertEquals("My trips", barTitle.getText().toString());

        // A second init_frame pushes a page on top.
        bridge.sync("AppNavigator.init_frame", frame(detail));
        container.newIntent(BridgeCalls.awaitStartedActivity(5000));
        idle();
        WebViewComponent top = activity.getLoadingWebView();
        assertEquals(detail, top.getSiteUrl());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Back off a page that is not a home route goes to the page's own back handler.
        ((WebView) top.getWebView()).loadUrl(detail);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:window.AppBack()", shadowOf((WebView) top.getWebView()).getLastEvaluatedJavascript());

        // A backward init_frame (what the page's back does) pops to the page below.
        bridge.sync("AppNavigator.init_frame", "{\"backward\":true}");
        container.newIntent(BridgeCalls.awaitStartedActivity(5000));
        idle();
        assertEquals(home, activity.getLoadingWebView().getSiteUrl());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // A tab switch replaces the top page; a backward then returns to the page below it.
        bridge.sync("AppNavigator.init_frame", frame(detail));
        container.newIntent(BridgeCalls.awaitStartedActivity(5000));
        idle();
        String tab = Config.PRODUCTION_URL + "order.html#/tab";
        bridge.sync("AppNavigator.init_frame", "{\"navi\":2,\"frame\":{\"site\":\"" + tab + "\"}}");
        container.newIntent(BridgeCalls.awaitStartedActivity(5000));
        idle();
        assertEquals(tab, activity.getLoadingWebView().getSiteUrl());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        bridge.sync("AppNavigator.init_frame", "{\"backward\":true}");
        container.newIntent(BridgeCalls.awaitStartedActivity(5000));
        idle();
        assertEquals(home, activity.getLoadingWebView().getSiteUrl());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Back on a home route asks whether to leave the app instead.
        WebViewComponent homePage = activity.getLoadingWebView();
        ((WebView) homePage.getWebView()).loadUrl(home);
        assertNull(ShadowDialog.getLatestDialog());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageChromeCallsAndTheirErrorStatus() throws Exception {
        // No page container open (earlier tests' activities leave the process-wide stack): the
        // title has nowhere to go.
        for (android.app.Activity activity : new java.util.ArrayList<>(com.selvetix.group.corpfoundation.base.ActivityStack.Instance().all())) {
            com.selvetix.group.corpfoundation.base.ActivityStack.Instance().remove(activity);
        }
        assertEquals(103, code(bridge.async("AppNavigator.frame_title", "\"Trip\"")));
        assertEquals(99, code(bridge.async("AppNavigator.frame_title", "\"\"")));
        assertEquals(99, code(bridge.async("AppNavigator.display_naviBar", "null")));

        // The page's back function is handed to its web view.
        assertEquals(0, code(bridge.async("AppNavigator.register_key_event", "{\"back\":\"AppBack\"}")));
        assertTrue(bridge.calls.contains("setJsBackMethod:AppBack"));

        EventBus.getDefault().register(this);
        String url = Config.PRODUCTION_URL + "order.html";
        JSONObject reply = bridge.async("AppNavigator.notify_load_webview_result", "{\"url\":\"" + url + "\",\"success\":true}");
        assertEquals(0, code(reply));
        assertEquals(1, loadResults.size());
        assertEquals(url, loadResults.get(0).url);
        assertTrue(loadResults.get(0).success);
        assertEquals(99, code(bridge.async("AppNavigator.notify_load_webview_result", "{\"success\":true}")));
    }
}
