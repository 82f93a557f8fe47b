package com.ctrip.ubt.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.collector.UbtCollector;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.service.CrashHandler;
import com.ctrip.ubt.mobile.service.HTTPSendData;
import com.ctrip.ubt.mobile.service.QueueStorageService;
import com.ctrip.ubt.mobile.util.AESCipherUtil;
import com.ctrip.ubt.mobile.util.LZ77Util;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;
import com.squareup.wire.Wire;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The SDK as an app joins it: UBTMobileAgent.init, then the public calls, through the memory
 * queue, UBT.db and the dispatcher, to the stand-in collector (stubs/server UbtCollector) on
 * loopback. The agent is a process-wide singleton that initialises once, so the tests share one
 * agent; they point it at the collector through its own config store (DISPATCH_URL), hold
 * delivery by pointing it at a closed port, and run in name order so that the shutdown test,
 * which stops the agent, comes last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UBTMobileAgentTest {
    private static final String APP_ID = "ubt-test-app";
    private static final String CLIENT_CODE = "client-42";
    private static final long WAIT_MS = 20000;

    private static HttpServer server;
    private static File dataDir;
    private static File dbFile;
    private static String collectorUrl;
    private static String refusingUrl;
    private static int tokens;

    private final UBTMobileAgent agent = UBTMobileAgent.getInstance();

    @Before
    public void startAgentOnce() throws Exception {
        if (server != null) {
            return;
        }
        dataDir = Files.createTempDirectory("ubt-collector").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        UbtCollector.register(server, dataDir);
        server.start();
        collectorUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/bf.gif";
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        refusingUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/bf.gif";
        closed.close();

        Context app = RuntimeEnvironment.getApplication();
        // What a previous config download leaves in the SDK's settings: the collector as dispatch
        // URL, short dispatch periods, HTTP sending, the collector's TCP port as IP list.
        app.getSharedPreferences("ubt_settings", 4).edit()
                .putString("DISPATCH_URL", collectorUrl)
                .putString("DISPATCH_PERIOD_WIFI", "200")
                .putString("DISPATCH_PERIOD_CELLULAR_4G", "200")
                .putString("DISPATCH_PERIOD_CELLULAR_3G", "200")
                .putString("DISPATCH_PERIOD_CELLULAR_2G", "200")
                .putString("USE_TCP", "0")
                .putString("IP_LIST", "127.0.0.1:" + UbtCollector.tcpPort(server))
                .commit();
        dbFile = app.getDatabasePath("UBT.db");
        agent.init(app, APP_ID, CLIENT_CODE, true, Environment.UAT);
    }

    @After
    public void restoreSettings() {
        config("DISPATCH_URL", collectorUrl);
        for (String key : new String[]{"DISABLED", "EVENT_THRESHOLD_MAXREPEAT", "EVENT_THRESHOLD_MAXPERSECOND",
                "MESSAGE_PRIORITY_m_action", "MESSAGE_PRIORITY_m_trace", "MESSAGE_TTL_m_action", "Debug_Mode"}) {
            config(key, "");
        }
        config("USE_TCP", "0");
    }

    @Test
    public void pageViewIsQueuedToTheDatabaseThenDecodedByTheCollector() throws Exception {
        final String page = "ubt.test.home." + token();
        hold();
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("from", "push");
        int pvid = agent.startPageView(page, attrs);

        Message row = awaitRow("m_pv", new RowMatch() {
            public boolean matches(SubPack p) {
                return p.pv.size() > 0 && page.equals(p.pv.get(0).page);
            }
        });
        PageView pv = row.getSubPack().pv.get(0);
        assertEquals(pvid, pv.pvid.intValue());
        assertEquals("push", entries(pv.extra_data).get("from"));

        release();
        JSONObject record = awaitRecord("m_pv", "page", page);
        JSONObject f = record.getJSONObject("fields");
        assertEquals(pv.pvid.longValue(), f.getLongValue("pvid"));
        assertEquals(pv.ts.longValue(), f.getLongValue("ts"));
        assertEquals(pv.prevpage, f.getString("prevpage"));
        assertEquals(pv.sequence.longValue(), f.getLongValue("sequence"));
        assertEquals("push", f.getJSONObject("extra_data").getString("from"));
        assertCommon(record, row.getSubPack().common, pv.sid);
        awaitRowGone("m_pv", page);
    }

    @Test
    public void eventIsQueuedToTheDatabaseThenDecodedByTheCollector() throws Exception {
        final String target = "buy-" + token();
        hold();
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("UID", "user-7");
        agent.setGlobalVars(vars);
        agent.sendEvent("click", target, "buttons", map("k", "v"));

        Message row = awaitRow("m_action", actionTarget(target));
        UserAction action = row.getSubPack().action.get(0);
        assertEquals("click", action.action_code);
        assertEquals("user-7", entries(row.getSubPack().common.custvars).get("UID"));

        release();
        JSONObject record = awaitRecord("m_action", "target", target);
        JSONObject f = record.getJSONObject("fields");
        assertEquals("click", f.getString("action_code"));
        assertEquals("buttons", f.getString("category"));
        assertEquals("v", f.getJSONObject("extra_data").getString("k"));
        assertEquals(action.ts.longValue(), f.getLongValue("ts"));
        assertEquals(action.sequence.longValue(), f.getLongValue("sequence"));
        assertCommon(record, row.getSubPack().common, action.sid);
        assertEquals("user-7", record.getJSONObject("common").getJSONObject("custvars").getString("UID"));
        awaitRowGone("m_action", target);
    }

    @Test
    public void metricAndDeltaMetricAreQueuedThenDecodedByTheCollector() throws Exception {
        final String name = "ubt.test.metric." + token();
        final String delta = name + ".delta";
        hold();
        agent.sendMetric(name, 42.5, map("unit", "ms"));
        agent.initDeltaMetric(delta, 10);
        agent.sendDeltaMetric(delta, 25, null);

        Message row = awaitRow("m_metric", metricName(name));
        UserMetric metric = row.getSubPack().metric.get(0);
        assertEquals(42.5, metric.metric_value, 0);
        assertEquals(15.0, awaitRow("m_metric", metricName(delta)).getSubPack().metric.get(0).metric_value, 0);

        release();
        JSONObject record = awaitRecord("m_metric", "metric_name", name);
        JSONObject f = record.getJSONObject("fields");
        assertEquals(42.5, f.getDoubleValue("metric_value"), 0);
        assertEquals("ms", f.getJSONObject("tags").getString("unit"));
        assertEquals(metric.sequence.longValue(), f.getLongValue("sequence"));
        assertCommon(record, row.getSubPack().common, metric.sid);
        assertEquals(15.0, awaitRecord("m_metric", "metric_name", delta).getJSONObject("fields").getDoubleValue("metric_value"), 0);
    }

    @Test
    public void traceIsQueuedToTheDatabaseThenDecodedByTheCollector() throws Exception {
        final String code = "ubt.test.trace." + token();
        hold();
        agent.trace(code, map("orderId", "O-1"));
        agent.traceWithCode(code + ".built").put("step", "2").send();

        Message row = awaitRow("m_trace", traceCode(code));
        UserTrace trace = row.getSubPack().trace.get(0);
        assertEquals(Integer.valueOf(0), trace.realtime);

        release();
        JSONObject record = awaitRecord("m_trace", "trace_code", code);
        JSONObject f = record.getJSONObject("fields");
        assertEquals("O-1", f.getJSONObject("extra_data").getString("orderId"));
        assertEquals(trace.sequence.longValue(), f.getLongValue("sequence"));
        assertCommon(record, row.getSubPack().common, trace.sid);
        assertEquals("2", awaitRecord("m_trace", "trace_code", code + ".built")
                .getJSONObject("fields").getJSONObject("extra_data").getString("step"));
    }

    @Test
    public void hybridLogIsQueuedThenSentAsAHybridPackage() throws Exception {
        final String page = "h5.page." + token();
        hold();
        Map<String, Object> log = new HashMap<String, Object>();
        log.put("dataType", "restiming");
        log.put("c", "[\"" + page + "\",\"\",\"\",\"9\"]");
        log.put("d", "{\"name\":\"app.js\",\"duration\":12}");
        assertTrue(agent.trackJSLog("restiming", log));

        Message row = awaitRow("m_hybrid", new RowMatch() {
            public boolean matches(SubPack p) {
                return p.hybrid.size() > 0 && page.equals(p.hybrid.get(0).page);
            }
        });
        Hybrid hybrid = row.getSubPack().hybrid.get(0);

        release();
        JSONObject record = null;
        long end = System.currentTimeMillis() + WAIT_MS;
        while (record == null && System.currentTimeMillis() < end) {
            for (JSONObject r : UbtCollector.records(dataDir)) {
                if ("m_hybrid".equals(r.getString("type")) && r.getJSONObject("fields").getString("common").contains(page)) {
                    record = r;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("hybrid record at the collector", record);
        JSONObject f = record.getJSONObject("fields");
        assertEquals("restiming", f.getString("type"));
        assertEquals(hybrid.data, f.getString("data"));
        assertEquals(String.valueOf(hybrid.sequence), f.getString("seq"));
        assertTrue(f.getString("data").contains("app.js"));
    }

    @Test
    public void crashReportIsSentWithItsTextIntact() throws Exception {
        final String reason = "支付失败 " + token();
        CrashHandler.getInstance().handleException(Thread.currentThread(), new IllegalStateException(reason));
        CrashHandler.sendPendingCrashReports(CrashHandler.getInstance());

        JSONObject extra = await("the crash report at the collector", new Callable<JSONObject>() {
            public JSONObject call() {
                for (JSONObject r : UbtCollector.records(dataDir)) {
                    JSONObject f = r.getJSONObject("fields");
                    if ("fx.ubt.mobile.appcrash".equals(f.getString("trace_code"))
                            && f.getJSONObject("extra_data").getString("backtrace").contains("crashReportIsSentWithItsTextIntact")) {
                        return f.getJSONObject("extra_data");
                    }
                }
                return null;
            }
        });
        assertEquals("java.lang.IllegalStateException: " + reason, extra.getString("reason"));
    }

    @Test
    public void disabledSwitchDropsEventsUntilItIsCleared() throws Exception {
        final String dropped = "off-" + token();
        final String kept = "on-" + token();
        hold();
        config("DISABLED", "1");
        agent.sendEvent("click", dropped, "buttons", null);
        config("DISABLED", "0");
        agent.sendEvent("click", kept, "buttons", null);

        awaitRow("m_action", actionTarget(kept));
        // the kept event was queued after the dropped one, so the dropped one would be there too
        assertNull(findRow("m_action", actionTarget(dropped)));
    }

    @Test
    public void repeatAndPerSecondLimitsDropEventsAndReportTheLoss() throws Exception {
        String type = "repeat-" + token();
        hold();
        config("EVENT_THRESHOLD_MAXREPEAT", "3");
        startOfNextSecond();
        for (int i = 1; i <= 6; i++) {
            agent.sendEvent(type, type + "-" + i, "limits", null);
        }
        awaitRow("m_action", actionTarget(type + "-3"));
        awaitRow("m_metric", lossReason("drop_by_repeat"));
        for (int i = 4; i <= 6; i++) {
            assertNull("repeat " + i + " dropped", findRow("m_action", actionTarget(type + "-" + i)));
        }

        config("EVENT_THRESHOLD_MAXREPEAT", "1000");
        config("EVENT_THRESHOLD_MAXPERSECOND", "2");
        String burst = "burst-" + token();
        startOfNextSecond();
        for (int i = 1; i <= 6; i++) {
            agent.sendEvent("tap" + i, burst + "-" + i, "limits", null);
        }
        // the first event of a second resets the count, then two more pass
        awaitRow("m_action", actionTarget(burst + "-3"));
        awaitRow("m_metric", lossReason("drop_by_maxpersec"));
        for (int i = 4; i <= 6; i++) {
            assertNull("burst " + i + " dropped", findRow("m_action", actionTarget(burst + "-" + i)));
        }
    }

    @Test
    public void storedRowsGoOutByPriorityAndExpiredRowsAreRemoved() throws Exception {
        final String target = "low-" + token();
        final String code = "high." + token();
        hold();
        config("MESSAGE_PRIORITY_m_action", "2");
        config("MESSAGE_PRIORITY_m_trace", "8");
        config("MESSAGE_TTL_m_action", "1");
        agent.sendEvent("click", target, "buttons", null);
        agent.trace(code, null);

        Message event = awaitRow("m_action", actionTarget(target));
        Message trace = awaitRow("m_trace", traceCode(code));
        assertEquals(2, event.getPriority());
        assertEquals(8, trace.getPriority());
        assertEquals(event.getOfferTime() + 1, event.getExpireTime());
        assertEquals(trace.getOfferTime() + 7L * 24 * 3600 * 1000, trace.getExpireTime());
        List<Message> rows = QueueStorageService.getInstance().query(10000);
        assertTrue("higher priority is read first", indexOf(rows, trace) < indexOf(rows, event));

        QueueStorageService.getInstance().removeIfTimeout(System.currentTimeMillis());
        assertNull(findRow("m_action", actionTarget(target)));
        assertNotNull(findRow("m_trace", traceCode(code)));
        // the form without a time takes the current one: the unexpired row stays
        QueueStorageService.getInstance().removeIfTimeout();
        assertNotNull(findRow("m_trace", traceCode(code)));
    }

    @Test
    public void realTimeMonitorAndMetricBypassTheQueueAndFallBackToTheDatabase() throws Exception {
        String monitor = "ubt.test.monitor." + token();
        agent.trackMonitor(monitor, 7, map("t", "1"));
        String metric = "ubt.test.rt." + token();
        agent.sendMetric(metric, 3, null, (short) 99);

        JSONObject m = awaitRecord("m_monitor", "metric_name", monitor);
        assertTrue(m.getBooleanValue("realtime"));
        assertEquals(7.0, m.getJSONObject("fields").getDoubleValue("metric_value"), 0);
        assertTrue(awaitRecord("m_metric", "metric_name", metric).getBooleanValue("realtime"));

        // a failed real-time send keeps the message, at priority 99, in the database
        final String failed = "ubt.test.rt.failed." + token();
        hold();
        agent.sendMetric(failed, 4, null, (short) 99);
        Message row = awaitRow("m_metric", metricName(failed));
        assertEquals(99, row.getPriority());
        assertEquals(Integer.valueOf(1), row.getSubPack().metric.get(0).realtime);
        release();
        awaitRecord("m_metric", "metric_name", failed);
    }

    @Test
    public void sendFailureKeepsTheBatchInTheDatabaseUntilASendSucceeds() throws Exception {
        final String target = "retry-" + token();
        MockWebServer failing = new MockWebServer();
        final List<String> payloads = new ArrayList<String>();
        failing.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                String d = path.substring(path.indexOf("&d=") + 3, path.indexOf("&t="));
                try {
                    synchronized (payloads) {
                        payloads.add(new String(AESCipherUtil.decrypt(LZ77Util.getInstance().decompress(d)), "UTF-8"));
                    }
                } catch (Throwable e) {
                    synchronized (payloads) {
                        payloads.add("undecodable: " + e);
                    }
                }
                return new MockResponse().setResponseCode(503);
            }
        });
        failing.start(InetAddress.getLoopbackAddress(), 0);
        try {
            config("DISPATCH_URL", "http://127.0.0.1:" + failing.getPort() + "/bf.gif");
            agent.sendEvent("click", target, "buttons", null);
            await("the failing server to get the event", new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (payloads) {
                        for (String p : payloads) {
                            if (p.contains(target)) {
                                return true;
                            }
                        }
                    }
                    return null;
                }
            });
            assertNotNull("kept after the failed send", findRow("m_action", actionTarget(target)));
        } finally {
            release();
            failing.shutdown();
        }
        awaitRecord("m_action", "target", target);
        awaitRowGone("m_action", target);
    }

    @Test
    public void tcpPathSendsToTheConfiguredHostList() throws Exception {
        String target = "tcp-" + token();
        config("USE_TCP", "100");
        agent.sendEvent("click", target, "buttons", map("via", "tcp"));

        JSONObject record = awaitRecord("m_action", "target", target);
        assertEquals("tcp", record.getString("via"));
        assertEquals("tcp", record.getJSONObject("fields").getJSONObject("extra_data").getString("via"));
        assertEquals(APP_ID, record.getJSONObject("common").getString("appid"));
        assertEquals(agent.getVid(), record.getJSONObject("common").getString("vid"));
    }

    @Test
    public void qrDebugUrlSwitchesTheDispatchEndpoint() throws Exception {
        String debugUrl = collectorUrl + "?debug=1";
        assertTrue(agent.processURL("ubt://debug?Debug_Mode=1&DISPATCH_URL_DEBUG=" + URLEncoder.encode(debugUrl, "UTF-8")));
        assertEquals(debugUrl, new HTTPSendData().getEndPoint());
        assertFalse(agent.processURL("https://www.example.com/page?x=1"));
        assertTrue(agent.processURL("ubt://debug?Debug_Mode=0"));
        assertEquals(collectorUrl, new HTTPSendData().getEndPoint());
    }

    /** Runs last (name order): it stops the shared agent. */
    @Test
    public void zzAppTerminatedSavesTheQueueAndClosesTheDatabase() throws Exception {
        String target = "last-" + token();
        String page = "ubt.test.last." + token();
        hold();
        agent.startPageView(page);
        agent.sendEvent("click", target, "buttons", null);
        agent.appTerminated();

        assertTrue(QueueStorageService.getInstance().query(10).isEmpty());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> targets = new ArrayList<String>();
        List<String> durationPages = new ArrayList<String>();
        try {
            Cursor c = db.rawQuery("SELECT msg_data FROM ubt_mobile_msg WHERE type = ?", new String[]{"m_action"});
            while (c.moveToNext()) {
                SubPack p = new Wire().parseFrom(c.getBlob(0), SubPack.class);
                targets.add(p.action.get(0).target);
            }
            c.close();
            c = db.rawQuery("SELECT msg_data FROM ubt_mobile_msg WHERE type = ?", new String[]{"m_metric"});
            while (c.moveToNext()) {
                SubPack p = new Wire().parseFrom(c.getBlob(0), SubPack.class);
                if ("fx.ubt.mobile.pv.duration".equals(p.metric.get(0).metric_name)) {
                    durationPages.add(entries(p.metric.get(0).tags).get("pagecode"));
                }
            }
            c.close();
        } finally {
            db.close();
        }
        assertTrue(targets + " holds " + target, targets.contains(target));
        // the open page's duration is queued before the queue is saved
        assertTrue(durationPages + " holds " + page, durationPages.contains(page));
    }

    // ---- helpers ----

    private interface RowMatch {
        boolean matches(SubPack p);
    }

    private static String token() {
        return System.currentTimeMillis() % 100000 + "-" + (++tokens);
    }

    private static void config(String key, String value) {
        DispatcherContext.getInstance().updateConfig(key, value);
    }

    /** Points dispatch at a closed port: sends fail, so rows stay in UBT.db. */
    private static void hold() {
        config("DISPATCH_URL", refusingUrl);
    }

    private static void release() {
        config("DISPATCH_URL", collectorUrl);
    }

    private static Map<String, Object> map(String k, Object v) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(k, v);
        return m;
    }

    private static Map<String, String> entries(List<MapFieldEntry> list) {
        Map<String, String> m = new HashMap<String, String>();
        for (MapFieldEntry e : list) {
            m.put(e.key, e.value);
        }
        return m;
    }

    private static RowMatch actionTarget(final String target) {
        return new RowMatch() {
            public boolean matches(SubPack p) {
                return p.action.size() > 0 && target.equals(p.action.get(0).target);
            }
        };
    }

    private static RowMatch metricName(final String name) {
        return new RowMatch() {
            public boolean matches(SubPack p) {
                return p.metric.size() > 0 && name.equals(p.metric.get(0).metric_name);
            }
        };
    }

    private static RowMatch traceCode(final String code) {
        return new RowMatch() {
            public boolean matches(SubPack p) {
                return p.trace.size() > 0 && code.equals(p.trace.get(0).trace_code);
            }
        };
    }

    private static RowMatch lossReason(final String reason) {
        return new RowMatch() {
            public boolean matches(SubPack p) {
                return p.metric.size() > 0 && "fx.ubt.mobile.dataloss".equals(p.metric.get(0).metric_name)
                        && reason.equals(entries(p.metric.get(0).tags).get("reason"));
            }
        };
    }

    private static Message findRow(String type, RowMatch match) {
        for (Message m : QueueStorageService.getInstance().query(10000)) {
            if (type.equals(m.getType()) && match.matches(m.getSubPack())) {
                return m;
            }
        }
        return null;
    }

    private static Message awaitRow(final String type, final RowMatch match) throws Exception {
        return await(type + " row in UBT.db", new Callable<Message>() {
            public Message call() {
                return findRow(type, match);
            }
        });
    }

    private static void awaitRowGone(final String type, final String value) throws Exception {
        await(type + " " + value + " acked and removed from UBT.db", new Callable<Boolean>() {
            public Boolean call() {
                for (Message m : QueueStorageService.getInstance().query(10000)) {
                    if (type.equals(m.getType()) && m.getSubPack().toString().contains(value)) {
                        return null;
                    }
                }
                return true;
            }
        });
    }

    private static JSONObject awaitRecord(final String type, final String field, final String value) throws Exception {
        return await(type + " " + field + "=" + value + " at the collector", new Callable<JSONObject>() {
            public JSONObject call() {
                for (JSONObject r : UbtCollector.records(dataDir)) {
                    if (type.equals(r.getString("type")) && value.equals(r.getJSONObject("fields").getString(field))) {
                        return r;
                    }
                }
                return null;
            }
        });
    }

    private static <T> T await(String what, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            T result = probe.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    private void assertCommon(JSONObject record, Common common, Long sid) {
        JSONObject c = record.getJSONObject("common");
        assertEquals(APP_ID, c.getString("appid"));
        assertEquals(CLIENT_CODE, c.getString("cid"));
        assertEquals(agent.getVid(), c.getString("vid"));
        assertEquals(common.vid, c.getString("vid"));
        assertEquals(sid.longValue(), c.getLongValue("sid"));
        // the JSON form leaves out entries without a value
        for (MapFieldEntry e : common.agent) {
            if (e.value != null) {
                assertEquals(e.key, e.value, c.getJSONObject("agent").getString(e.key));
            }
        }
    }

    private static int indexOf(List<Message> rows, Message row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getId() == row.getId()) {
                return i;
            }
        }
        return -1;
    }

    private static void startOfNextSecond() throws InterruptedException {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
    }
}
