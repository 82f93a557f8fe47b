package com.selvetix.group.model.http;

import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.http.TravelHTTPClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Test helper: a loopback okhttp3 MockWebServer in the app server's place, and the app pointed at
 * it the way MainApplication points it at PROD_HOST (PROD_HOST, PRODUCTION_URL, LAUNCH_URL,
 * HOST_BASE_URL, then the Retrofit base URL and CorpEngine's home location made from them, as a
 * fresh process makes them). Answers are set per path; other paths get 404. stop() points the app
 * back at the host it had.
 */
public final class LoopbackAppServer {

    public final MockWebServer server = new MockWebServer();
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private String savedHost;

    public LoopbackAppServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                int q = path.indexOf('?');
                MockResponse answer = answers.get(q < 0 ? path : path.substring(0, q));
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
    }

    /** Starts the server and points the app at it. */
    public LoopbackAppServer start() throws IOException {
        server.start();
        savedHost = Config.PROD_HOST;
        pointAppAt(server.url("/").toString());
        return this;
    }

    /** Points the app at a loopback port where no server listens any more (the server is down). */
    public LoopbackAppServer startDown() throws IOException {
        start();
        server.shutdown();
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
        if (savedHost != null) {
            pointAppAt(savedHost);
        }
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    public LoopbackAppServer answer(String path, MockResponse response) {
        answers.put(path, response);
        return this;
    }

    /** Answers path with the app server's JSON envelope around data (JSON text, or "null"). */
    public LoopbackAppServer answerData(String path, String dataJson) {
        return answer(path, new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"code\":0,\"msg\":\"ok\",\"data\":" + dataJson + "}"));
    }

    public LoopbackAppServer answerBytes(String path, String type, byte[] bytes) {
        return answer(path, new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes)));
    }

    /** The requests made so far to path (query left out). */
    public List<RecordedRequest> requestsTo(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest r : requests) {
            String p = r.getPath();
            int q = p.indexOf('?');
            if ((q < 0 ? p : p.substring(0, q)).equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Waits up to timeoutMillis for a request to path; null if none came. */
    public RecordedRequest await(String path, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<RecordedRequest> found = requestsTo(path);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            Thread.sleep(20);
        }
    }

    private static void pointAppAt(String host) {
        Config.PROD_HOST = host;
        Config.PRODUCTION_URL = Config.PROD_HOST + "travel/";
        Config.LAUNCH_URL = Config.PRODUCTION_URL + Config.HOME_PATH;
        Config.HOST_BASE_URL = Config.PROD_HOST + "corpApi/basic/";
        TravelHTTPClient.getInstance().updateRetrofitBaseUrl(Config.HOST_BASE_URL);
        try {
            // CorpEngine makes its home location from PRODUCTION_URL once per process.
            Field instance = CorpEngine.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CorpEngine.getInstance();
    }
}
