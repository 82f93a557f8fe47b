/*
 * Stand-in for the app's own server, which can't be had: PROD_HOST https://b2c.customer.example/
 * (MainApplication) with the paths of com.selvetix.group.corpfoundation.base.Config, and the
 * analytics SDK's hosts through com.ctrip.ubt.collector.UbtCollector. One HTTPS listener serves
 * every host name the app and its SDKs use (the client maps them all to 127.0.0.1 with the JVM's
 * jdk.net.hosts.file), so requests are told apart by path only:
 *
 *   GET  /corpApi/basic/ads/detail             {"code":0,"msg":"ok","data":<DATA/ads.json>}  (the
 *                                              start-up ad: AdDetailBean {adsUrl, imageUrls});
 *                                              a missing ads.json or one holding null = no ad
 *   POST /corpApi/basic/basicData/appVersion   {"code":0,"msg":"ok","data":<DATA/version.json>}
 *                                              (AppVersionBean {webViewCacheKey, appUpdate})
 *   POST /corpApi/basic/basicData/appPrintLog  records the posted log (LogService's JSON, or the
 *                                              form of HttpApis.uploadExceptionLog) -> logs.jsonl
 *   POST .../Account/BindDevice                records the form {push_token, identifier, platform,
 *                                              token, language} -> bound-devices.jsonl
 *   POST any other path, multipart/form-data   an upload: each file part is stored in
 *                                              RECORDS/uploads/ and listed in uploads.jsonl; the
 *                                              answer is {"code":0,"msg":"ok","data":"<its URL>"},
 *                                              the shape ImageUploadResponse / UploadResult parse
 *   GET  /uploads/NAME                         a stored upload
 *   GET  anything else                         a file under DATA/www/ (a folder gives its
 *                                              index.html): pages (travel/, travel/login.html),
 *                                              the ad images, the APK download
 *
 * Every request is also logged as one line in RECORDS/requests.log (method, host, path, the
 * token header). Plain Java: the JDK's com.sun.net.httpserver, no other dependency.
 *
 * Run alone:
 *   java -cp <test classes>:<test class path> com.selvetix.standin.AppServer \
 *       [--port 443] [--keystore FILE.p12] [--storepass changeit] [--data stubs/server-data] \
 *       [--records target/standin-records] [--http]
 * (HTTPS unless --http, which serves plain HTTP and needs no keystore.)
 */
package com.selvetix.standin;

import com.ctrip.ubt.collector.UbtCollector;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppServer {

    public static final String API = "/corpApi/basic/";
    public static final String ADS_PATH = API + "ads/detail";
    public static final String VERSION_PATH = API + "basicData/appVersion";
    public static final String LOG_PATH = API + "basicData/appPrintLog";
    public static final String BIND_SUFFIX = "/Account/BindDevice";
    public static final String UPLOADS = "/uploads/";

    public static final String BOUND_DEVICES = "bound-devices.jsonl";
    public static final String LOGS = "logs.jsonl";
    public static final String UPLOADS_LIST = "uploads.jsonl";
    public static final String REQUESTS = "requests.log";

    private final File dataDir;
    private final File recordsDir;
    private final File uploadsDir;
    private final String scheme;
    private final AtomicInteger uploadCount = new AtomicInteger();

    private AppServer(File dataDir, File recordsDir, String scheme) {
        this.dataDir = dataDir;
        this.recordsDir = recordsDir;
        this.uploadsDir = new File(recordsDir, "uploads");
        this.scheme = scheme;
        uploadsDir.mkdirs();
    }

    /**
     * Adds the app server's paths to server (HTTP or HTTPS), answering from dataDir and recording
     * into recordsDir.
     */
    public static void register(HttpServer server, File dataDir, File recordsDir) {
        final AppServer app = new AppServer(dataDir, recordsDir, server instanceof HttpsServer ? "https" : "http");
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    app.handle(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", "stand-in error: " + e);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Headers headers = exchange.getRequestHeaders();
        append(REQUESTS, stamp() + " " + method + " " + headers.getFirst("Host") + " " + path
                + " token=" + nullToEmpty(headers.getFirst("token")));
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = nullToEmpty(headers.getFirst("Content-Type"));

        if (path.equals(ADS_PATH)) {
            sendJson(exchange, envelope(dataJson("ads.json")));
        } else if (path.equals(VERSION_PATH)) {
            sendJson(exchange, envelope(dataJson("version.json")));
        } else if (path.equals(LOG_PATH) && "POST".equals(method)) {
            String text = new String(body, StandardCharsets.UTF_8);
            String log = contentType.startsWith("application/json") && text.trim().startsWith("{")
                    ? text.trim() : json(parseForm(text));
            append(LOGS, "{\"time\":" + quote(stamp()) + ",\"log\":" + log + "}");
            sendJson(exchange, envelope("null"));
        } else if (path.endsWith(BIND_SUFFIX) && "POST".equals(method)) {
            Map<String, String> form = contentType.startsWith("multipart/form-data")
                    ? multipart(body, contentType, null) : parseForm(new String(body, StandardCharsets.UTF_8));
            append(BOUND_DEVICES, "{\"time\":" + quote(stamp()) + ",\"path\":" + quote(path)
                    + ",\"form\":" + json(form) + "}");
            sendJson(exchange, envelope("true"));
        } else if ("POST".equals(method) && contentType.startsWith("multipart/form-data")) {
            List<String> urls = new ArrayList<String>();
            Map<String, String> fields = multipart(body, contentType, urls);
            String host = headers.getFirst("Host");
            String first = null;
            for (String name : urls) {
                String url = scheme + "://" + host + UPLOADS + name;
                if (first == null) {
                    first = url;
                }
                append(UPLOADS_LIST, "{\"time\":" + quote(stamp()) + ",\"path\":" + quote(path)
                        + ",\"file\":" + quote(new File(uploadsDir, name).getPath()) + ",\"url\":" + quote(url)
                        + ",\"fields\":" + json(fields) + "}");
            }
            if (first == null) {
                send(exchange, 400, "application/json", "{\"code\":400,\"msg\":\"no file in the upload\",\"data\":null}");
            } else {
                sendJson(exchange, envelope(quote(first)));
            }
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            File file = path.startsWith(UPLOADS)
                    ? new File(uploadsDir, path.substring(UPLOADS.length()))
                    : new File(new File(dataDir, "www"), path);
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found: " + path);
            } else {
                sendFile(exchange, file, "HEAD".equals(method));
            }
        } else {
            send(exchange, 405, "text/plain", method + " not served at " + path);
        }
    }

    private static String envelope(String data) {
        return "{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}";
    }

    /** The text of a JSON file of the data folder, or null when it is missing or empty. */
    private String dataJson(String name) throws IOException {
        File f = new File(dataDir, name);
        if (!f.isFile()) {
            return "null";
        }
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? "null" : text;
    }

    // ---- multipart/form-data: text parts become fields, file parts are stored ----

    private Map<String, String> multipart(byte[] body, String contentType, List<String> storedNames) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                boundary = part.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return fields;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            String name = attribute(partHeaders, "name");
            String fileName = attribute(partHeaders, "filename");
            if (fileName != null && storedNames != null) {
                String stored = uploadCount.incrementAndGet() + "-" + System.currentTimeMillis() + "-"
                        + new File(fileName.isEmpty() ? "file" : fileName).getName().replaceAll("[^A-Za-z0-9._-]", "_");
                FileOutputStream out = new FileOutputStream(new File(uploadsDir, stored));
                try {
                    out.write(body, dataStart, Math.max(0, dataEnd - dataStart));
                } finally {
                    out.close();
                }
                storedNames.add(stored);
                fields.put(name, stored);
            } else if (name != null) {
                fields.put(name, new String(body, dataStart, Math.max(0, dataEnd - dataStart), StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return fields;
    }

    private static String attribute(String headers, String key) {
        String lower = headers.toLowerCase(Locale.ROOT);
        int i = lower.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 4;
        int to = headers.indexOf('"', from);
        return to < 0 ? null : headers.substring(from, to);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(key, value);
        }
        return form;
    }

    // ---- answers ----

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json;charset=utf-8", json);
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void sendFile(HttpExchange exchange, File file, boolean headOnly) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if (headOnly) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            java.nio.file.Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html;charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript;charset=utf-8";
        if (n.endsWith(".css")) return "text/css;charset=utf-8";
        if (n.endsWith(".json")) return "application/json;charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".txt")) return "text/plain;charset=utf-8";
        return "application/octet-stream";
    }

    // ---- records ----

    private synchronized void append(String file, String line) throws IOException {
        recordsDir.mkdirs();
        Files.write(new File(recordsDir, file).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT).format(new Date());
    }

    private static String json(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(s);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    // ---- running alone ----

    private static SSLContext serverContext(File keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Adds the analytics SDK's config and collector paths (UbtCollector), recording into recordsDir/ubt. */
    private static File registerAnalytics(HttpServer server, File recordsDir) {
        File ubtDir = new File(recordsDir, "ubt");
        UbtCollector.register(server, ubtDir);
        return ubtDir;
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        File keystore = null;
        String storepass = "changeit";
        File dataDir = new File("stubs/server-data");
        File recordsDir = new File("target/standin-records");
        boolean http = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--http")) {
                http = true;
            } else if (i + 1 < args.length && a.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (i + 1 < args.length && a.equals("--keystore")) {
                keystore = new File(args[++i]);
            } else if (i + 1 < args.length && a.equals("--storepass")) {
                storepass = args[++i];
            } else if (i + 1 < args.length && a.equals("--data")) {
                dataDir = new File(args[++i]);
            } else if (i + 1 < args.length && a.equals("--records")) {
                recordsDir = new File(args[++i]);
            } else {
                System.err.println("usage: AppServer [--port 443] [--keystore FILE.p12] [--storepass changeit]"
                        + " [--data stubs/server-data] [--records target/standin-records] [--http]");
                System.exit(2);
            }
        }
        if (!http && keystore == null) {
            System.err.println("AppServer: HTTPS needs --keystore FILE.p12 (or --http)");
            System.exit(2);
        }
        InetSocketAddress address = new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (http) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverContext(keystore, storepass)));
            server = https;
        }
        recordsDir.mkdirs();
        register(server, dataDir, recordsDir);
        File ubtDir = registerAnalytics(server, recordsDir);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AppServer on " + (http ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort()
                + ", data " + dataDir.getAbsolutePath() + ", records " + recordsDir.getAbsolutePath()
                + ", analytics collector records in " + ubtDir.getAbsolutePath());
    }
}
