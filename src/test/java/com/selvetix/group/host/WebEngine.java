package com.selvetix.group.host;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/**
 * Host part: the WebView engine. Robolectric's WebView loads nothing and calls no client; this
 * plays what a WebView does for one page load, and no more: it calls the app's WebViewClient
 * (shouldOverrideUrlLoading for a load the page starts, then onPageStarted, onLoadResource and
 * shouldInterceptRequest
 * for the main document on a background thread, the document fetched by the engine itself when the
 * app leaves it, then doUpdateVisitedHistory, onLoadResource for the document's scripts, styles
 * and images, each then loaded the same way (shouldInterceptRequest, else the engine's fetch,
 * onReceivedError / onReceivedHttpError for one that fails), and onPageFinished once they are in;
 * or onReceivedError / onReceivedSslError / onReceivedHttpError for the document).
 * The document's scripts are not run.
 */
final class WebEngine {

    /** One page load asked for. */
    static final class Navigation {
        final String url;
        final String method;
        final byte[] body;
        final Map<String, String> headers;
        final boolean pageInitiated;

        Navigation(String url, String method, byte[] body, Map<String, String> headers, boolean pageInitiated) {
            this.url = url;
            this.method = method;
            this.body = body;
            this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
            this.pageInitiated = pageInitiated;
        }
    }

    /** Page loads whose document is still being fetched. */
    static final AtomicInteger inFlight = new AtomicInteger();

    private static final Pattern RESOURCE = Pattern.compile(
            "(?is)<(?:script|img|link)\\b[^>]*?\\s(?:src|href)\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");

    private WebEngine() {
    }

    /** Starts the page loads the app asked for since the last call; true if there were any. */
    static boolean startWaiting() {
        List<ShadowRecordingWebView> views;
        synchronized (ShadowRecordingWebView.waiting) {
            views = new ArrayList<>(ShadowRecordingWebView.waiting);
            ShadowRecordingWebView.waiting.clear();
        }
        boolean started = false;
        for (ShadowRecordingWebView shadow : views) {
            List<Navigation> navigations = new ArrayList<>(shadow.pending);
            shadow.pending.clear();
            for (Navigation navigation : navigations) {
                start(shadow.realView, navigation);
                started = true;
            }
        }
        return started;
    }

    /** A link the user follows in the page (page-initiated, with a gesture). */
    static void follow(WebView view, String url) {
        start(view, new Navigation(url, "GET", null, null, true));
    }

    private static WebViewClient client(WebView view) {
        WebViewClient client = ((ShadowRecordingWebView) Shadow.extract(view)).getWebViewClient();
        return client != null ? client : new WebViewClient();
    }

    private static void start(final WebView view, final Navigation navigation) {
        final ShadowRecordingWebView shadow = Shadow.extract(view);
        final WebViewClient client = client(view);
        final String url = navigation.url;
        final WebResourceRequest request = request(url, navigation.method, navigation.headers, navigation.pageInitiated, true);
        if (navigation.pageInitiated) {
            if (client.shouldOverrideUrlLoading(view, request)) {
                return;
            }
            shadow.commit(url);
        }
        final int generation = shadow.generation;
        client.onPageStarted(view, url, null);
        if (shadow.generation != generation) {
            return;
        }
        // a WebView reports every request it makes, the main document's too
        client.onLoadResource(view, url);
        offMain("WebView main document", () -> {
            final Fetch fetch = fetch(view, client, request, navigation);
            return () -> finish(view, client, request, generation, fetch);
        });
    }

    /**
     * The engine's network work, on a background thread; what it hands back then runs on the main
     * thread, unless the host has begun a new run since. The app's shouldInterceptRequest throwing
     * surfaces on the main thread, in the step.
     */
    private static void offMain(String name, final Supplier<Runnable> work) {
        inFlight.incrementAndGet();
        final Handler main = new Handler(Looper.getMainLooper());
        final int epoch = ShadowRecordingWebView.epoch;
        new Thread(() -> {
            try {
                final Runnable then = work.get();
                if (epoch == ShadowRecordingWebView.epoch) {
                    main.post(then);
                }
            } catch (final RuntimeException e) {
                if (epoch == ShadowRecordingWebView.epoch) {
                    main.post(() -> {
                        throw e;
                    });
                }
            } finally {
                inFlight.decrementAndGet();
            }
        }, name).start();
    }

    /** The main document: the app's answer from shouldInterceptRequest, else the engine's own fetch. */
    private static Fetch fetch(WebView view, WebViewClient client, WebResourceRequest request, Navigation navigation) {
        Fetch fetch = new Fetch();
        try {
            WebResourceResponse response = client.shouldInterceptRequest(view, request);
            if (response != null) {
                fetch.status = response.getStatusCode();
                fetch.document = response.getData() == null ? "" : read(response.getData());
                return fetch;
            }
        } catch (IOException e) {
            fetch.status = 0;
        }
        String url = navigation.url;
        if (url.startsWith("about:")) {
            fetch.status = 200;
            fetch.document = "";
            return fetch;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            fetch.errorCode = WebViewClient.ERROR_UNSUPPORTED_SCHEME;
            fetch.description = "net::ERR_UNKNOWN_URL_SCHEME";
            return fetch;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(navigation.method);
            String userAgent = view.getSettings().getUserAgentString();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            for (Map.Entry<String, String> header : navigation.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (navigation.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(navigation.body);
                }
            }
            fetch.status = connection.getResponseCode();
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                for (String set : cookies) {
                    CookieManager.getInstance().setCookie(url, set);
                }
            }
            InputStream in = fetch.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            fetch.document = in == null ? "" : read(in);
        } catch (SSLException e) {
            fetch.sslError = true;
        } catch (UnknownHostException e) {
            fetch.errorCode = WebViewClient.ERROR_HOST_LOOKUP;
            fetch.description = "net::ERR_NAME_NOT_RESOLVED";
        } catch (ConnectException e) {
            fetch.errorCode = WebViewClient.ERROR_CONNECT;
            fetch.description = "net::ERR_CONNECTION_REFUSED";
        } catch (SocketTimeoutException e) {
            fetch.errorCode = WebViewClient.ERROR_TIMEOUT;
            fetch.description = "net::ERR_TIMED_OUT";
        } catch (IOException e) {
            fetch.errorCode = WebViewClient.ERROR_IO;
            fetch.description = "net::ERR_FAILED";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return fetch;
    }

    /** Back on the main thread: the rest of the load's callbacks, unless the load was cancelled. */
    private static void finish(WebView view, WebViewClient client, WebResourceRequest request, int generation,
                               Fetch fetch) {
        ShadowRecordingWebView shadow = Shadow.extract(view);
        if (shadow.generation != generation) {
            return;
        }
        String url = request.getUrl().toString();
        if (fetch.sslError) {
            final boolean[] proceed = new boolean[1];
            SslErrorHandler handler = new SslErrorHandler() {
                @Override
                public void proceed() {
                    proceed[0] = true;
                }

                @Override
                public void cancel() {
                }
            };
            client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, url));
            shadow.document = null;
            shadow.title = proceed[0] ? "certificate error: the app went on (the host shows no page past it)"
                    : "certificate error: the app cancelled the load";
            if (shadow.generation == generation) {
                client.onPageFinished(view, url);
            }
            return;
        }
        if (fetch.errorCode != 0) {
            client.onReceivedError(view, request, error(fetch));
            shadow.document = null;
            shadow.title = "error page: " + fetch.description;
        } else {
            if (fetch.status >= 400) {
                client.onReceivedHttpError(view, request,
                        new WebResourceResponse("text/html", "utf-8", fetch.status, "Error",
                                Collections.<String, String>emptyMap(), null));
            }
            shadow.document = fetch.document;
            Matcher title = TITLE.matcher(fetch.document == null ? "" : fetch.document);
            shadow.title = title.find() ? title.group(1).trim() : null;
            client.doUpdateVisitedHistory(view, url, false);
            Matcher resource = RESOURCE.matcher(fetch.document == null ? "" : fetch.document);
            List<String> files = new ArrayList<>();
            while (resource.find() && shadow.generation == generation) {
                files.add(resolve(url, resource.group(1)));
                client.onLoadResource(view, files.get(files.size() - 1));
            }
            if (!files.isEmpty() && shadow.generation == generation) {
                loadFiles(view, client, url, generation, files);
                return;
            }
        }
        if (shadow.generation == generation) {
            client.onPageFinished(view, url);
        }
    }

    /**
     * The page's own files (stylesheets, scripts, images), each asked of the app's
     * shouldInterceptRequest on a background thread and else fetched by the engine; back on the
     * main thread the failed ones are reported, then the page has finished.
     */
    private static void loadFiles(WebView view, WebViewClient client, String url, int generation, List<String> files) {
        offMain("WebView page files", () -> {
            List<WebResourceRequest> requests = new ArrayList<>();
            List<Fetch> fetches = new ArrayList<>();
            for (String file : files) {
                Navigation navigation = new Navigation(file, "GET", null, null, false);
                requests.add(request(file, "GET", navigation.headers, false, false));
                fetches.add(fetch(view, client, requests.get(requests.size() - 1), navigation));
            }
            return () -> {
                ShadowRecordingWebView shadow = Shadow.extract(view);
                for (int i = 0; i < fetches.size() && shadow.generation == generation; i++) {
                    Fetch fetch = fetches.get(i);
                    if (fetch.errorCode != 0) {
                        client.onReceivedError(view, requests.get(i), error(fetch));
                    } else if (fetch.status >= 400) {
                        client.onReceivedHttpError(view, requests.get(i), new WebResourceResponse("text/plain",
                                "utf-8", fetch.status, "Error", Collections.<String, String>emptyMap(), null));
                    }
                }
                if (shadow.generation == generation) {
                    client.onPageFinished(view, url);
                }
            };
        });
    }

    private static WebResourceError error(final Fetch fetch) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return fetch.errorCode;
            }

            @Override
            public CharSequence getDescription() {
                return fetch.description;
            }
        };
    }

    private static String resolve(String base, String relative) {
        try {
            return new URL(new URL(base), relative).toString();
        } catch (IOException e) {
            return relative;
        }
    }

    static WebResourceRequest request(final String url, final String method, final Map<String, String> headers,
                                      final boolean gesture, final boolean mainFrame) {
        final Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return uri;
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return gesture;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static final class Fetch {
        int status;
        String document;
        int errorCode;
        String description;
        boolean sslError;
    }
}
