package com.selvetix.group.host;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.http.TravelHTTPClient;
import com.selvetix.group.ui.activity.LaunchActivity;
import com.selvetix.group.ui.widget.CorpSplashView;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app's server for the web tests, on loopback: page documents by path, the app-version answer,
 * and a switch that drops every page connection (a page that can't be fetched). The app is pointed
 * at it as MainApplication points it at its host (Config.PROD_HOST and the URLs made from it).
 */
public final class WebTestServer implements AutoCloseable {

    public final MockWebServer server = new MockWebServer();
    /** Page documents by path (without the query). */
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    /** The data of the app-version answer, or null for none (404). */
    public volatile String versionJson;

    private final String[] before = {Config.PROD_HOST, Config.PRODUCTION_URL, Config.LAUNCH_URL, Config.HOST_BASE_URL};

    public WebTestServer() throws IOException {
        // process-wide state a new process starts without: the error mask's overlay
        ReflectionHelpers.setStaticField(CorpSplashView.class, "instance", null);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                int query = path.indexOf('?');
                String bare = query < 0 ? path : path.substring(0, query);
                if (bare.endsWith("basicData/appVersion") && versionJson != null) {
                    return new MockResponse().setHeader("Content-Type", "application/json")
                            .setBody("{\"code\":0,\"msg\":\"ok\",\"data\":" + versionJson + "}");
                }
                String page = pages.get(bare);
                if (page != null) {
                    return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        String host = server.url("/").toString();
        Config.PROD_HOST = host;
        Config.PRODUCTION_URL = Config.PROD_HOST + "travel/";
        Config.LAUNCH_URL = Config.PRODUCTION_URL + Config.HOME_PATH;
        Config.HOST_BASE_URL = Config.PROD_HOST + "corpApi/basic/";
        TravelHTTPClient.getInstance().updateRetrofitBaseUrl(Config.HOST_BASE_URL);
        pages.put("/travel/", page("Home"));
    }

    /** A page with a title and a style sheet (a WebView reports the style sheet's load). */
    public static String page(String title) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title>"
                + "<link rel=\"stylesheet\" href=\"app.css\"></head><body>" + title + "</body></html>";
    }

    /** Starts the app with the host playing the WebView engine, past the first-run consent. */
    public AppHost startApp() {
        AppHost host = new AppHost();
        host.loadPages = true;
        host.launch(LaunchActivity.class, null);
        long end = System.currentTimeMillis() + 20000;
        while (host.webView() == null && System.currentTimeMillis() < end) {
            if (host.dialog() != null) {
                host.tap("common_boot_permission_positive_btn");
            }
            host.settle();
        }
        if (host.webView() == null) {
            throw new IllegalStateException("the app did not reach its web page:\n" + host.screen());
        }
        return host;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
        Config.PROD_HOST = before[0];
        Config.PRODUCTION_URL = before[1];
        Config.LAUNCH_URL = before[2];
        Config.HOST_BASE_URL = before[3];
        TravelHTTPClient.getInstance().updateRetrofitBaseUrl(Config.HOST_BASE_URL);
    }
}
