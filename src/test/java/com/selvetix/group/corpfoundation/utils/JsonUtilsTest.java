package com.selvetix.group.corpfoundation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.reflect.TypeToken;
import com.selvetix.group.leoma.model.InitFrame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilsTest {

    /**
     * H5CommonPlugin.init_frame hands the page's JSON text to toJson and parses the result as
     * an InitFrame, which only works if JSON text passes through unchanged.
     */
    @Test
    public void jsonTextPassesThroughToJsonAndParses() {
        String frameJson = "{\"navi\":1,\"frame\":{\"site\":\"https://b2c.customer.example/travel/orders\"}}";
        String ret = JsonUtils.toJson(frameJson);
        assertEquals(frameJson, ret);
        InitFrame frame = JsonUtils.fromJson(ret, InitFrame.class);
        assertEquals(1, frame.getNavi());
        assertEquals("https://b2c.customer.example/travel/orders", frame.getFrame().getSite());

        assertEquals("[1,2]", JsonUtils.toJson("[1,2]"));
    }

    @Test
    public void toJsonQuotesPlainTextAndSerialisesObjects() {
        assertEquals("\"Orders\"", JsonUtils.toJson("Orders"));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("token", "abc");
        map.put("n", 2.0);
        map.put("url", "https://h/p?a=1&b=2");
        assertEquals("{\"token\":\"abc\",\"n\":2.0,\"url\":\"https://h/p?a=1&b=2\"}", JsonUtils.toJson(map));
        // NativeStorage.storage_get answers with values read through org.json
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", new JSONObject(java.util.Collections.singletonMap("k", "v")));
        assertEquals("{\"data\":{\"k\":\"v\"}}", JsonUtils.toJson(reply));
        assertEquals("", JsonUtils.toJson(null));
    }

    @Test
    public void isJsonAcceptsOnlyCompleteObjectsAndArrays() {
        assertTrue(JsonUtils.isJson("{\"a\":1}"));
        assertTrue(JsonUtils.isJson(" [1, {\"b\":[]}] "));
        assertFalse(JsonUtils.isJson(null));
        assertFalse(JsonUtils.isJson(""));
        assertFalse(JsonUtils.isJson("Orders"));
        assertFalse(JsonUtils.isJson("123"));
        assertFalse(JsonUtils.isJson("\"quoted\""));
        assertFalse(JsonUtils.isJson("{\"a\":1"));
        assertFalse(JsonUtils.isJson("{a:1}"));
        assertFalse(JsonUtils.isJson("{\"a\":1} tail"));
    }

    @Test
    public void fromJsonGivesNullForMissingOrBrokenText() {
        assertNull(JsonUtils.fromJson(null, InitFrame.class));
        assertNull(JsonUtils.fromJson("", InitFrame.class));
        assertNull(JsonUtils.fromJson("{\"navi\":", InitFrame.class));
        List<Double> list = JsonUtils.fromJson("[1,2.5]", new TypeToken<List<Double>>() {
        });
        assertEquals(2, list.size());
        assertEquals(2.5, list.get(1), 0);
    }
}
