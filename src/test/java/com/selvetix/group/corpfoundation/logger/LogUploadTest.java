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
        RecordedRequest upload = server.await(LOG, 10000);
        assertNotNull("the console error was not uploaded", upload);
        assertEquals("POST", upload.getMethod());
        JSONObject log = new JSONObject(upload.getBody().readUtf8());
        assertEquals(LogInfo.Level.ERROR.toString(), String.valueOf(log.getInt("level")));
        assertTrue(log.getString("value"), log.getString("value").contains("Uncaught TypeError: trips.map is not a function"));
        assertTrue(log.getString("value"), log.getString("value").contains(WebViewLogger.WebViewStatus.ConsoleMessage.toString()));
        assertTrue(log.getString("tags"), log.getString("tags").startsWith("P|Android,LS|"));
    }

    @Test
    public void onlyWarningAndErrorLevelsAreSent() throws Exception {
        HttpClientCallBack ignore = new HttpClientCallBack() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        };
        // The app-start trace is at INFO level: the code chose to send only WARNING and ERROR.
        LeomaLogInfo.getInstance().sendTrace(LeomaLogInfo.Status.APPSTART, null);
        LogUtils.uploadLog(LogUtils.buildLog(LogInfo.Level.FATAL, LogInfo.Type.EXCEPTION, "t", "fatal"), ignore);
        LogUtils.uploadLog(LogUtils.buildLog(LogInfo.Level.WARNING, LogInfo.Type.MESSAGE, "t", "warned"), ignore);

        RecordedRequest sent = server.await(LOG, 10000);
        assertNotNull(sent);
        Thread.sleep(300);
        assertEquals(1, server.requestsTo(LOG).size());
        assertEquals("warned", new JSONObject(sent.getBody().readUtf8()).getString("value"));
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
