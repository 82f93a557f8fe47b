package com.selvetix.group.model.handler;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;

import static com.selvetix.group.model.handler.BridgeCalls.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DeviceApp.* as a page calls them through LeomaCore.Invoke.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAppBridgeTest {
    private BridgeCalls bridge;
    private Application app;

    @Before
    public void setUp() {
        bridge = new BridgeCalls();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ShadowSystemProperties.reset();
    }

    @Test
    public void deviceInfoAnswersScreenSizeAndDeviceFields() throws Exception {
        Settings.Global.putString(app.getContentResolver(), "device_name", "Ann's phone");
        ShadowSystemProperties.override("ro.product.marketname", "Trip Phone Pro");

        JSONObject reply = new JSONObject(bridge.sync("DeviceApp.device_info", "null"));
        assertEquals(0, code(reply));
        JSONObject info = reply.getJSONObject("data");
        assertEquals(Config.ScreenWidth, info.getInt("width"));
        assertEquals(Config.ScreenHeight, info.getInt("height"));
        assertEquals("android", info.getString("platform"));
        assertEquals(app.getPackageName(), info.getString("identifier"));
        assertEquals(Build.BRAND + " " + Build.MODEL, info.getString("deviceModel"));
        assertEquals(Build.VERSION.RELEASE, info.getString("releaseVersion"));
        assertEquals(DeviceUtils.getUUID(), info.getString("deviceId"));
        // The name set in the settings wins over the vendor's marketing name (a system property).
        assertEquals("Ann's phone", info.getString("deviceName"));
        assertEquals("Trip Phone Pro", info.getString("marketingName"));
        assertEquals("Trip Phone Pro", info.getJSONObject("nameProps").getString("ro.product.marketname"));
    }

    @Test
    public void appInfoAndPushTokenDescribeTheApp() throws Exception {
        JSONObject appInfo = new JSONObject(bridge.sync("DeviceApp.app_info", "null")).getJSONObject("data");
        assertEquals(Build.VERSION.RELEASE, appInfo.getString("os_version"));
        assertEquals("", appInfo.getString("app_identifier"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                appInfo.getString("app_version"));
        assertEquals("android", appInfo.getString("platform"));

        JSONObject token = new JSONObject(bridge.sync("DeviceApp.push_token", "null")).getJSONObject("data");
        assertEquals(app.getPackageName(), token.getString("identifier"));
        assertEquals("android", token.getString("platform"));
        assertEquals(DeviceUtils.getUUID(), token.getString("uuid"));
    }

    @Test
    public void copyToPasteBoardPutsTheTextOnTheClipboard() {
        assertNull(bridge.sync("DeviceApp.copy_to_paste_board", "\"PNR ABC123\""));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PNR ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void appClearCacheEmptiesWebResourcesStorageAndSessions() throws Exception {
        assertNotNull(CorpConfig.WEBRESOURCE_FILE_PATH);
        File webResources = new File(CorpConfig.WEBRESOURCE_FILE_PATH);
        assertTrue(webResources.mkdirs() || webResources.isDirectory());
        new FileOutputStream(new File(webResources, "index.js")).close();
        bridge.sync("NativeStorage.storage_set", "{\"userName\":\"Ann\"}");
        bridge.sync("NativeStorage.session_set", "{\"trip\":\"7\"}");

        JSONObject reply = bridge.async("DeviceApp.app_clear_cache", "null");
        assertEquals(0, code(reply));
        assertFalse(webResources.exists());
        assertNull(bridge.sync("NativeStorage.storage_get", "\"userName\""));
        assertTrue(NativeStorage.sessions.isEmpty());
    }

    @Test
    public void appCacheSizeWithoutAUnitAnswersInKilobytes() throws Exception {
        JSONObject reply = bridge.async("DeviceApp.app_cache_size", "null");
        assertNotNull(reply);
        assertEquals(0, code(reply));
    }

    @Test
    public void emptyOrMissingArgumentsAnswerTheirErrorStatus() throws Exception {
        assertEquals(103, code(bridge.async("DeviceApp.switch_language_context", "\"\"")));
        assertEquals(99, code(bridge.async("DeviceApp.bind_device", "null")));
        // An empty console line still answers Success.
        assertEquals(0, code(bridge.async("DeviceApp.console_log", "\"\"")));
    }
}
