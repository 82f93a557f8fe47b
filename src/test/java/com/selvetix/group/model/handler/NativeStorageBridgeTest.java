package com.selvetix.group.model.handler;

import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.selvetix.group.model.handler.BridgeCalls.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * NativeStorage.* as a page calls them through LeomaCore.Invoke.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeStorageBridgeTest {
    private BridgeCalls bridge;

    @Before
    public void setUp() throws Exception {
        bridge = new BridgeCalls();
        NativeStorage.sessions.clear();
        // CookieUtils keeps the CookieManager of the first test that ran in this JVM; a fresh
        // process would hold this test's.
        java.lang.reflect.Field manager = com.selvetix.group.util.CookieUtils.class.getDeclaredField("cookieManager");
        manager.setAccessible(true);
        manager.set(null, android.webkit.CookieManager.getInstance());
    }

    @Test
    public void storageSetThenGetReturnsTheStoredValue() throws Exception {
        assertNull(bridge.sync("NativeStorage.storage_set", "{\"userName\":\"Ann\",\"city\":\"Paris\"}"));

        JSONObject reply = new JSONObject(bridge.sync("NativeStorage.storage_get", "\"userName\""));
        assertEquals(0, code(reply));
        assertEquals("Ann", reply.getString("data"));

        // A later set merges into what is stored.
        bridge.sync("NativeStorage.storage_set", "{\"city\":\"Rome\"}");
        assertEquals("Ann", new JSONObject(bridge.sync("NativeStorage.storage_get", "\"userName\"")).getString("data"));
        assertEquals("Rome", new JSONObject(bridge.sync("NativeStorage.storage_get", "\"city\"")).getString("data"));

        // Deleted and unknown keys answer Fail.
        bridge.sync("NativeStorage.storage_delete", "[\"city\"]");
        assertEquals(101, code(bridge.async("NativeStorage.storage_get", "\"city\"")));
        // No keys deletes everything; an empty store gives no reply at all.
        bridge.sync("NativeStorage.storage_delete", "[]");
        assertNull(bridge.sync("NativeStorage.storage_get", "\"userName\""));
    }

    @Test
    public void storageGetSpecialKeys() throws Exception {
        bridge.sync("NativeStorage.storage_set", "{\"travel\":\"12\",\"language\":\"fr\"}");
        // "travel" counts only as a number of four digits or more.
        assertEquals(101, code(bridge.async("NativeStorage.storage_get", "\"travel\"")));
        bridge.sync("NativeStorage.storage_set", "{\"travel\":\"20231\"}");
        assertEquals("20231", new JSONObject(bridge.sync("NativeStorage.storage_get", "\"travel\"")).getString("data"));

        // "language" is the app's language setting, never the stored value.
        String language = bridge.sync("NativeStorage.storage_get", "\"language\"");
        if (language != null) {
            assertNotEquals("fr", new JSONObject(language).optString("data"));
        }
    }

    @Test
    public void sessionValuesAreKeptAndReturnedAsStrings() throws Exception {
        bridge.sync("NativeStorage.session_set", "{\"trip\":{\"id\":\"7\"},\"name\":\"Ann\"}");
        JSONObject trip = new JSONObject(bridge.sync("NativeStorage.session_get", "\"trip\""));
        assertEquals(0, code(trip));
        assertTrue(trip.get("data") instanceof String);
        assertEquals("7", new JSONObject(trip.getString("data")).getString("id"));

        // Data given as a JSON text is taken as the object it spells.
        bridge.sync("NativeStorage.session_set", "\"{\\\"seat\\\":\\\"12A\\\"}\"");
        assertEquals("12A", new JSONObject(bridge.sync("NativeStorage.session_get", "\"seat\"")).getString("data"));

        bridge.sync("NativeStorage.session_delete", "[\"seat\"]");
        assertNull(bridge.sync("NativeStorage.session_get", "\"seat\""));
        assertEquals("Ann", new JSONObject(bridge.sync("NativeStorage.session_get", "\"name\"")).getString("data"));
        bridge.sync("NativeStorage.session_delete", "[]");
        assertTrue(NativeStorage.sessions.isEmpty());

        // No data at all is an illegal call.
        assertEquals(99, code(bridge.async("NativeStorage.session_set", "null")));
    }

    @Test
    public void cookieAppendWritesTheCookieForLocalPages() throws Exception {
        // cookie_append writes each pair for the parent domain of the home host ("/.domain", which
        // the device's web view keeps as a domain cookie) and for local (file://) pages.
        assertEquals(0, code(bridge.async("NativeStorage.cookie_append", "{\"corpTag\":\"x1\",\"lang\":\"en\"}")));
        String local = String.valueOf(CookieManager.getInstance().getCookie("file://"));
        assertTrue(local.contains("corpTag=x1"));
        assertTrue(local.contains("lang=en"));
    }

    @Test
    public void nativeValueSetStoresTheCorpId() throws Exception {
        assertEquals(0, code(bridge.async("NativeStorage.native_value_set", "{\"corpId\":\"C-42\"}")));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("C-42", context.getSharedPreferences("NativeValueSet", Context.MODE_PRIVATE).getString("corpId", null));
    }
}
