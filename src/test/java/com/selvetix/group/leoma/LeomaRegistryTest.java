package com.selvetix.group.leoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.Env;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.model.handler.NativeStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Leoma's handler registry (assets/LeomaAPI.js) and its page-side script (assets/LeomaInject.js),
 * read by the Leoma singleton when it is first used.
 */
@RunWith(RobolectricTestRunner.class)
public class LeomaRegistryTest {

    private static final String[] HANDLER_CLASSES = {
            "AppNavigator", "Business", "CorpCRN", "DeviceApp", "NativeComponent", "NativeScene", "NativeStorage"};

    private Context savedContext;

    @Before
    public void setUp() throws Exception {
        savedContext = CorpContextHolder.getContext();
        resetLeoma();
        CorpLog.LogLevel(Log.VERBOSE);
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        resetLeoma();
        CorpLog.LogLevel(Env.LOG_LEVEL);
        CorpContextHolder.setContext(savedContext);
        NativeStorage.sessions.clear();
    }

    @Test
    public void shippedRegistryRegistersEveryHandlerFactoryAndInjectFillsBothMarkers() throws Exception {
        CorpContextHolder.setContext(RuntimeEnvironment.getApplication());

        Leoma leoma = Leoma.getInstance();

        TreeSet<String> factories = new TreeSet<>();
        for (String className : HANDLER_CLASSES) {
            for (Method m : Class.forName("com.selvetix.group.model.handler." + className).getDeclaredMethods()) {
                if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())
                        && m.getParameterTypes().length == 0 && MessageHandler.class.isAssignableFrom(m.getReturnType())) {
                    factories.add(className + "." + m.getName());
                }
            }
        }
        assertEquals(42, factories.size());
        assertEquals(factories, new TreeSet<>(handlers(leoma).keySet()));
        assertTrue(errorLines().isEmpty());

        String js = leoma.getInjectJs();
        assertFalse(js, js.contains("/*$1*/") || js.contains("/*$2*/"));
        assertTrue(js, js.contains("Platform:2, Core:4, Async:1, Sync:1,"));
        assertTrue(js, js.contains("\"DeviceInfo\":true"));
        assertTrue(js, js.contains("\"InitFrame\":true"));
        assertTrue(js, js.contains("window.Leoma = Leoma"));
    }

    @Test
    public void aHandlerNameWithNoHandlerIsDroppedInsteadOfThrowing() throws Exception {
        CorpContextHolder.setContext(RuntimeEnvironment.getApplication());

        // Native callers dispatch directly, with nothing around them to catch an exception.
        assertNull(Leoma.getInstance().LeomaInterActionDispatcher(
                LeomaHandlerGenerator.getInstance().generateLeomaHandler(Leoma.MAP, null), null));
    }

    @Test
    public void malformedLinesAreSkippedWithAnErrorLineAndValidOnesRegistered() throws Exception {
        Map<String, String> assets = new HashMap<>();
        assets.put("LeomaAPI.js", "NativeStorage.session_set#SessionSet:true\r\n"
                + "NativeStorage.session_get#SessionGet:false\n"
                + "\n"
                + "NativeStorage.storage_get StorageGet:true\n"
                + "NativeStorage.session_delete#A:true#B:true\r"
                + "Native.Storage.session_get#Dotted:true\n"
                + "NoSuchClass.handler#Missing:true\n"
                + "NativeStorage.no_such_method#NoMethod:yes\n");
        assets.put("LeomaInject.js", "var L={/*$1*/R:{/*$2*/}};");
        assets.put("injectFunction.js", "");
        CorpContextHolder.setContext(contextWithAssets(RuntimeEnvironment.getApplication(), assets));

        Leoma leoma = Leoma.getInstance();

        assertEquals(new TreeSet<>(Arrays.asList("NativeStorage.session_get", "NativeStorage.session_set")),
                new TreeSet<>(handlers(leoma).keySet()));
        String format = "Error:API Must be like xx#xx,such as DeviceApp.device_info#DeviceInfo:true";
        List<String> expected = Arrays.asList(format, format, format,
                "Error:Handler Name Must be like <XX.XX>,such as app.login",
                "error occurred NoSuchClass.handler",
                "error occurred NativeStorage.no_such_method");
        assertEquals(expected, errorLines());

        // Rights come from every well-formed line, registered or not; "false" alone means false.
        assertEquals("var L={Platform:2, Core:4, Async:1, Sync:1,R:{"
                        + "\"SessionSet\":true,\"SessionGet\":false,\"Dotted\":true,\"Missing\":true,\"NoMethod\":true}};",
                leoma.getInjectJs());

        // A registered handler answers through the dispatcher.
        NativeStorage.sessions.put("k", "v");
        JSONObject reply = new JSONObject((String) leoma.LeomaInterActionDispatcher(
                LeomaHandlerGenerator.getInstance().generateLeomaHandler("NativeStorage.session_get", "k"), null));
        assertEquals(0, reply.getJSONObject("status").getInt("code"));
        assertEquals("v", reply.getString("data"));
        // A synchronous Success without data answers null.
        assertNull(leoma.LeomaInterActionDispatcher(
                LeomaHandlerGenerator.getInstance().generateLeomaHandler("NativeStorage.session_get", "absent"), null));
    }

    private static List<String> errorLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Leoma")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, MessageHandler> handlers(Leoma leoma) throws Exception {
        Field field = Leoma.class.getDeclaredField("messageHandlers");
        field.setAccessible(true);
        return new LinkedHashMap<>((Map<String, MessageHandler>) field.get(leoma));
    }

    private static void resetLeoma() throws Exception {
        Field instance = Leoma.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A context whose assets are the given files (packed into a temporary APK-style zip).
     */
    private static Context contextWithAssets(Context base, Map<String, String> files) throws Exception {
        File zip = File.createTempFile("leoma-assets", ".apk");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry("assets/" + file.getKey()));
                out.write(file.getValue().getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getAbsolutePath());
        final Resources resources = new Resources(assets, base.getResources().getDisplayMetrics(),
                base.getResources().getConfiguration());
        return new ContextWrapper(base) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }
}
