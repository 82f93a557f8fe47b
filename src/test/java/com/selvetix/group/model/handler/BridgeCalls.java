package com.selvetix.group.model.handler;

import android.content.Intent;
import android.os.Looper;

import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.LeomaInterface;
import com.selvetix.group.leoma.WebViewOperationDelegate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Makes bridge calls the way a page does: a LeomaInteractionBean-shaped JSON text handed to
 * LeomaCore.Invoke (LeomaInterface) of a web view. The web view records every script the app
 * evaluates in it, so async replies (window.Leoma.CallBack) can be read back.
 */
public final class BridgeCalls {
    private static final Pattern CALLBACK = Pattern.compile(
            "^window\\.Leoma\\.CallBack\\(\"([^\"]*)\",(.*)\\)$", Pattern.DOTALL);

    public final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
    /** Every other call the app makes on the web view, as "method:firstArgument". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final WebViewOperationDelegate webView = (WebViewOperationDelegate) Proxy.newProxyInstance(
            WebViewOperationDelegate.class.getClassLoader(),
            new Class<?>[]{WebViewOperationDelegate.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "executeJS":
                        scripts.add(String.valueOf(args[0]));
                        return null;
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "test web view";
                    case "onBackPressed":
                        calls.add("onBackPressed:");
                        return false;
                    default:
                        calls.add(method.getName() + ":" + (args == null || args.length == 0 ? "" : args[0]));
                        return null;
                }
            });
    private final LeomaInterface core;
    private int nextId;

    /**
     * Starts from a fresh registry (as in a new app process): Leoma keeps per-process state,
     * such as the permissions already asked for, in its singleton.
     */
    public BridgeCalls() {
        try {
            Field instance = Leoma.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        core = new LeomaInterface(webView);
    }

    /**
     * A synchronous call (interAction 1): what LeomaCore.Invoke returns to the page.
     * dataJson is the JSON text of the data member ("null", "\"text\"", "{...}").
     */
    public String sync(String handler, String dataJson) {
        return core.Invoke(request(handler, dataJson, 1, "sync"));
    }

    /**
     * An asynchronous call (interAction 2): the reply the app passes to window.Leoma.CallBack for
     * this call, or null when none came within the wait.
     */
    public JSONObject async(String handler, String dataJson) throws Exception {
        return awaitReply(send(handler, dataJson), 5000);
    }

    /**
     * Starts an asynchronous call and returns its callBack id without waiting for the reply.
     */
    public String send(String handler, String dataJson) {
        String id = "cb" + (++nextId);
        core.Invoke(request(handler, dataJson, 2, id));
        return id;
    }

    /**
     * Waits (running the main looper) for the CallBack reply with this id.
     */
    public JSONObject awaitReply(String id, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (scripts) {
                for (String script : scripts) {
                    Matcher m = CALLBACK.matcher(script);
                    if (m.matches() && m.group(1).equals(id)) {
                        return new JSONObject(m.group(2));
                    }
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * The next activity the app starts, waiting (running the main looper) for ones started from
     * a background thread, as ARouter does after its interceptors.
     */
    public static Intent awaitStartedActivity(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public static int code(JSONObject reply) throws JSONException {
        return reply.getJSONObject("status").getInt("code");
    }

    private static String request(String handler, String dataJson, int interAction, String callBack) {
        return "{\"handler\":\"" + handler + "\",\"interAction\":" + interAction
                + ",\"callBack\":\"" + callBack + "\",\"data\":" + dataJson + "}";
    }
}
