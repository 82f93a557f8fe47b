package com.selvetix.group.model.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alipay.sdk.app.PayTask;
import com.selvetix.group.share.ShareEvent;
import com.selvetix.htkjtrip.share.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The page's share and Alipay calls through the app's Leoma dispatcher: NativeComponent.share
 * (the panel, limited to the page's platform bits), Business.platform_share (copy link) and
 * Business.alipay_deal / alipay_is_installed (Alipay's service answers "unpaid").
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHandlersTest {

    private final PageHost page = new PageHost();
    private final MockWebServer server = new MockWebServer();
    private final List<ShareEvent> shareEvents = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PayTask.reset();
        // Page icons the panel may fetch: none are on this server.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(PageHost.WebScreen.class).setup();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
        PayTask.reset();
    }

    @Subscribe
    public void onShareEvent(ShareEvent event) {
        shareEvents.add(event);
    }

    @Test
    public void sharePanelShowsOnlyThePagesPlatformsAndCopiesTheLink() throws Exception {
        String url = server.url("/travel/offer.html").toString();
        String logo = server.url("/logo/copy.png").toString();
        page.invoke("NativeComponent.share", "{\"show\":true,\"shareTitle\":\"Spring offer\",\"shareInfo\":\"Fly for less. \","
                + "\"shareUrl\":\"" + url + "\",\"shareImg\":\"\","
                + "\"platforms\":[{\"platform\":1},{\"platform\":128,\"logoUrl\":\"" + logo + "\"}]}");
        assertEquals(0, status(page.reply()));
        idle();

        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        GridView grid = panel.findViewById(R.id.share_sdk_gridView);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(app.getString(R.string.share_sdk_wechat), cell(grid, 0).get("item"));
        assertEquals(app.getString(R.string.share_sdk_copy), cell(grid, 1).get("item"));
        assertEquals(logo, cell(grid, 1).get("image"));

        grid.performItemClick(null, 1, 1);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clipboard() != null;
            }
        });

        ClipData clip = clipboard();
        assertEquals(url, clip.getItemAt(0).getText().toString());
        assertEquals("Fly for less. " + url, clip.getDescription().getLabel().toString());
        assertFalse(panel.isShowing());
        assertEquals(1, shareEvents.size());
    }

    @Test
    public void platformShareCopyLinkPutsTheUrlOnTheClipboard() throws Exception {
        String url = server.url("/travel/offer.html").toString();
        page.invoke("Business.platform_share", "{\"platform\":5,\"sharePlatform\":5,\"shareTitle\":\"Spring offer\","
                + "\"shareInfo\":\"Fly for less. \",\"shareUrl\":\"" + url + "\",\"shareImg\":\"\"}");
        assertEquals(0, status(page.reply()));
        idle();

        assertEquals(url, clipboard().getItemAt(0).getText().toString());
    }

    @Test
    public void alipayPaymentAnswersUnpaidAsCancel() throws Exception {
        page.invoke("Business.alipay_deal", "{\"sign\":\"c2lnbg==\",\"signType\":\"RSA\",\"orderDetail\":\"partner=\\\"2088\\\"&total_fee=\\\"9.90\\\"\"}");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.reply() != null;
            }
        });

        JsonObject reply = JsonParser.parseString(page.reply()).getAsJsonObject();
        assertEquals(100, reply.getAsJsonObject("status").get("code").getAsInt());
        assertFalse(reply.get("data").getAsBoolean());
        assertEquals("partner=\"2088\"&total_fee=\"9.90\"&sign=\"c2lnbg%3D%3D\"&sign_type=\"RSA\"", PayTask.lastOrder());
    }

    @Test
    public void alipayNotInstalledAnswersFalseAndOffersTheDownload() throws Exception {
        page.invoke("Business.alipay_is_installed", "{}");

        JsonObject reply = JsonParser.parseString(page.reply()).getAsJsonObject();
        assertEquals(0, reply.getAsJsonObject("status").get("code").getAsInt());
        assertFalse(reply.get("data").getAsBoolean());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // OK hands Alipay's download page to the browser and closes the dialog.
        dialog.findViewById(com.selvetix.htkjtrip.corpfoundation.R.id.ios_confirm_positive_btn).performClick();
        idle();
        android.content.Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals("https://d.alipay.com", browser.getDataString());
        assertFalse(dialog.isShowing());
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> cell(GridView grid, int position) {
        return (HashMap<String, Object>) grid.getAdapter().getItem(position);
    }

    private ClipData clipboard() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    }

    private static int status(String reply) {
        assertNotNull("the page got no reply", reply);
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("status").get("code").getAsInt();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
