package com.ctrip.ubt.mobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.collector.UbtCollector;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * README example: the analytics SDK as an app uses it, run in the Robolectric host against the
 * collector stand-in. The SDK keeps its own https URLs; the JVM maps their host names to
 * 127.0.0.1, where the stand-in answers on port 443 (so run as root):
 *
 *   JAVA_TOOL_OPTIONS=-Djdk.net.hosts.file=stubs/server/ubt.hosts \
 *     mvn -q -B -o test -Dtest=UbtExample -Dsurefire.failIfNoSpecifiedTests=false
 *
 * What the collector decoded is printed and kept in target/ubt-example/ubt-records.jsonl.
 */
@RunWith(RobolectricTestRunner.class)
public class UbtExample {

    @Test
    public void sendPageViewEventMetricAndTrace() throws Exception {
        File dataDir = new File("target/ubt-example");
        startCollector(dataDir);
        Context app = RuntimeEnvironment.getApplication();
        // a phone on Wi-Fi: the dispatcher's first wait is 15 s, then the served config's 2 s
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // --- what an app does ---
        UBTMobileAgent ubt = UBTMobileAgent.getInstance();
        ubt.init(app, "example-app", "example-client", true, Environment.PRD);
        ubt.startPageView("example.home", attrs("from", "launcher"));
        ubt.sendEvent("click", "buy-button", "button", attrs("sku", "A-1"));
        ubt.sendMetric("example.load.ms", 812, attrs("screen", "home"));
        ubt.trace("example.checkout", attrs("orderId", "O-1001"));
        // --- the SDK sends in the background; wait for the four to arrive, then shut it down ---
        awaitAtCollector(dataDir, "example.home", "buy-button", "example.load.ms", "example.checkout");
        ubt.appTerminated();
    }

    /** The stand-in for the SDK's servers: config, bf.gif and TCP, on 127.0.0.1:443 (HTTPS). */
    private static void startCollector(File dataDir) throws Exception {
        assertTrue("run with -Djdk.net.hosts.file=stubs/server/ubt.hosts (see the class comment)",
                InetAddress.getByName("s.tracker.example").isLoopbackAddress()
                        && InetAddress.getByName("m.config.example").isLoopbackAddress());
        new File(dataDir, UbtCollector.RECORDS_FILE).delete();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(UbtCollector.serverContext(dataDir)));
        UbtCollector.register(server, dataDir);
        server.start();
        // the stand-in's certificate is self-signed: trust it in this JVM
        HttpsURLConnection.setDefaultSSLSocketFactory(UbtCollector.trustContext(dataDir).getSocketFactory());
    }

    private static void awaitAtCollector(File dataDir, String... expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        Set<String> missing = new HashSet<String>();
        while (System.currentTimeMillis() < end) {
            List<JSONObject> records = UbtCollector.records(dataDir);
            missing.clear();
            for (String name : expected) {
                missing.add(name);
            }
            for (JSONObject r : records) {
                missing.removeAll(r.getJSONObject("fields").values());
            }
            if (missing.isEmpty()) {
                for (JSONObject r : records) {
                    System.out.println("collector got " + r.getString("type") + " " + r.getJSONObject("fields"));
                }
                return;
            }
            Thread.sleep(200);
        }
        fail("the collector did not get " + missing);
    }

    private static Map<String, Object> attrs(String key, Object value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(key, value);
        return m;
    }
}
