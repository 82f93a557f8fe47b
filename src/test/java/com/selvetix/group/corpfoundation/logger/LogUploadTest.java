package com.selvetix.group.corpfoundation.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.http.HttpClientCallBack;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.model.http.LoopbackAppServer;
import com.selvetix.group.ui.activity.LaunchActivity;
import com.selvetix.group.ui.activity.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/** Diagnostic logs to the app server's log service (basicData/appPrintLog). */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    private static final String LOG = "/corpApi/basic/basicData/appPrintLog";
    private final AppHost host = new AppHost();
    private final LoopbackAppServer server = new LoopbackAppServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        server.answerData("/corpApi/basic/ads/detail", "null");
        server.answerData("/corpApi/basic/basicData/appVersion", "{}");
        server.answerData(LOG, "null");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aConsoleErrorOfThePageReachesTheLogService() throws Exception {
        host.launch(LaunchActivity.class, null);
        host.tap("common_boot_permission_positive_btn");
        assertTrue(host.screen(), host.top() instanceof WebViewActivity);

        host.console("Uncaught TypeError: trips.map is not a function");
        JSONObject log = awaitLog("trips.map", 10000);
        assertNotNull("the console error was not uploaded", log);
        assertEquals(LogInfo.Level.ERROR.toString(), String.valueOf(log.getInt("level")));
        assertTrue(log.getString("value"), log.getString("value").contains("Uncaught TypeError: trips.map is not a function"));
        assertTrue(log.getString("value"), log.getString("value").contains(WebViewLogger.WebViewStatus.ConsoleMessage.toString()));
        assertTrue(log.getString("tags"), log.getString("tags").startsWith("P|Android,LS|"));
    }

    @Test
    public void logsOfEveryLevelAreSent() throws Exception {
        HttpClientCallBack ignore = new HttpClientCallBack() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        };
        // The app-start trace is at INFO level.
        LeomaLogInfo.getInstance().sendTrace(LeomaLogInfo.Status.APPSTART, null);
        LogUtils.uploadLog(LogUtils.buildLog(LogInfo.Level.FATAL, LogInfo.Type.EXCEPTION, "t", "fatal"), ignore);
        LogUtils.uploadLog(LogUtils.buildLog(LogInfo.Level.DEBUG, LogInfo.Type.MESSAGE, "t", "debugged"), ignore);

        assertNotNull(awaitLog(LeomaLogInfo.Status.APPSTART.toString(), 10000));
        assertNotNull(awaitLog("fatal", 10000));
        assertNotNull(awaitLog("debugged", 10000));
    }

    /** The first log POSTed to the log service whose value contains text, waiting up to timeoutMillis. */
    private JSONObject awaitLog(String text, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (RecordedRequest sent : server.requestsTo(LOG)) {
                JSONObject log = new JSONObject(sent.getBody().clone().readUtf8());
                if ("POST".equals(sent.getMethod()) && log.getString("value").contains(text)) {
                    return log;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static void drainLogQueue() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        CorpTaskDispatcher.runLogQueue(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue("the log queue did not run", done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void exceptionLogsAreKeptAndMessagesAreNot() throws Exception {
        LogUtils.uploadLogAsyncly(LogUtils.buildLog(LogInfo.Level.ERROR, LogInfo.Type.MESSAGE, "m", "a message"));
        drainLogQueue();
        assertEquals("", SharedPreferenceUtils.getString("log_name", ""));

        LogUtils.uploadLogAsyncly(LogUtils.buildLog(LogInfo.Level.ERROR, LogInfo.Type.EXCEPTION, "e", "push failed"));
        drainLogQueue();
        JSONObject log = new JSONObject(SharedPreferenceUtils.getString("log_name", ""));
        assertEquals("push failed", log.getString("value"));
        assertEquals("LT|Exception", log.getString("tag2"));
    }
}
