package com.selvetix.group.plugin;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.model.BackEnent;
import com.selvetix.group.model.handler.BridgeCalls;
import com.selvetix.group.model.handler.NativeStorage;
import com.selvetix.group.ui.activity.BaseCorpActivity;
import com.selvetix.group.ui.activity.WebViewActivity;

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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The H5CommonPlugin methods a page calls directly.
 */
@RunWith(RobolectricTestRunner.class)
public class H5CommonPluginTest {
    private BridgeCalls bridge;
    private H5CommonPlugin plugin;
    private Application app;
    private ActivityController<BaseCorpActivity> controller;
    private BaseCorpActivity activity;
    private final List<BackEnent> backEvents = new ArrayList<>();

    @Before
    public void setUp() {
        // Activities of earlier tests stay in the process-wide stack; a fresh process has none.
        for (android.app.Activity old : new ArrayList<>(com.selvetix.group.corpfoundation.base.ActivityStack.Instance().all())) {
            com.selvetix.group.corpfoundation.base.ActivityStack.Instance().remove(old);
        }
        bridge = new BridgeCalls();
        plugin = new H5CommonPlugin(bridge.webView);
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(BaseCorpActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onBack(BackEnent event) {
        backEvents.add(event);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void makeCallAndSendSmsOpenTheirApps() {
        plugin.makeCall("{\"tel\":\"95010\"}");
        idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:95010"), dial.getData());

        plugin.sendSMS("{\"phoneNumber\":[\"10086\",\"95010\"],\"content\":\"Gate B12\"}");
        idle();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086;95010", sms.getDataString());
        assertEquals("Gate B12", sms.getStringExtra("sms_body"));
    }

    @Test
    public void getDeviceInfoAnswersJson() throws Exception {
        JSONObject info = new JSONObject(plugin.getDeviceInfo());
        assertEquals("android", info.getString("platform"));
        assertEquals(app.getPackageName(), info.getString("appIdentifier"));
        assertEquals(Config.ScreenWidth, info.getInt("screenWidth"));
    }

    @Test
    public void checkPermissionReportsEachKindAsOneOrZero() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        JSONObject result = new JSONObject(plugin.checkPermission(
                "{\"permissionList\":[\"PERMISSION_CONTACTS\",\"PERMISSION_CAMERA\",\"NO_SUCH_KIND\"]}"));
        assertEquals(1, result.getInt("PERMISSION_CONTACTS"));
        assertEquals(0, result.getInt("PERMISSION_CAMERA"));
        assertFalse(result.has("NO_SUCH_KIND"));
    }

    @Test
    public void requestPermissionsAsksTheSystemAndCallsThePageBack() throws Exception {
        plugin.requestPermissions("{\"permission\":\"PERMISSION_CAMERA\",\"callback\":\"onCamera\"}");
        idle();
        // The headless permission fragment put up the system prompt for the camera.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(bridge.scripts.contains("onCamera({\"PERMISSION_CAMERA\":1})"));

        // Already granted: answered at once, without asking again.
        plugin.requestPermissions("{\"permission\":\"PERMISSION_CAMERA\",\"callback\":\"again\"}");
        idle();
        assertTrue(bridge.scripts.contains("again({\"PERMISSION_CAMERA\":1})"));
    }

    @Test
    public void appClearCacheEmptiesWebResourcesAndNativeStorage() throws Exception {
        File webResources = new File(CorpConfig.WEBRESOURCE_FILE_PATH);
        assertTrue(webResources.mkdirs() || webResources.isDirectory());
        new FileOutputStream(new File(webResources, "page.css")).close();
        bridge.sync("NativeStorage.storage_set", "{\"userName\":\"Ann\"}");
        NativeStorage.sessions.put("trip", "7");

        plugin.appClearCache();

        assertFalse(webResources.exists());
        assertEquals("", app.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).getString("NativeStorage", ""));
        assertTrue(NativeStorage.sessions.isEmpty());
    }

    @Test
    public void pageCallsOpenPagesGoBackAndClose() throws Exception {
        // init_frame opens the page container like AppNavigator.init_frame.
        String site = Config.PRODUCTION_URL + "order.html#/list";
        plugin.init_frame("{\"navi\":0,\"frame\":{\"site\":\"" + site + "\"}}");
        Intent open = BridgeCalls.awaitStartedActivity(5000);
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(site, ((InitFrame) open.getSerializableExtra("pageData")).getFrame().getSite());

        // updateTitle asks the container to go back to its bottom page.
        EventBus.getDefault().register(this);
        plugin.updateTitle("Orders");
        assertEquals(1, backEvents.size());
        plugin.updateTitle("");
        assertEquals(1, backEvents.size());

        plugin.closePage();
        idle();
        assertTrue(activity.isFinishing());
    }
}
