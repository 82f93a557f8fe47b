/*
 * Stand-in for the analytics SDK's servers (com.ctrip.ubt.mobile), which cannot be reached from
 * here: the config service (.../restapi/soa2/10290/GetConfigData.json?category=ubt-android), the
 * HTTP collector (DISPATCH_URL .../bf.gif) and the TCP collector the config names (IP_LIST).
 *
 * - The config answer is built from dataDir/ubt-config.json (written with defaults when absent):
 *   its "properties" become the SDK's settings. "{TCP_PORT}" in it is replaced with the port of
 *   this stand-in's TCP listener on 127.0.0.1, so IP_LIST points the TCP path at this machine;
 *   the default USE_TCP of 0 makes the SDK send over HTTP.
 * - bf.gif: d= is undone the way the SDK makes it (URL-safe Base64 of LZ77, over AES-128/ECB
 *   with the SDK's key, over JSON), and every record is written as one JSON line to
 *   dataDir/ubt-records.jsonl, with named fields.
 * - TCP: frames of type(4) length(4) MobData protobuf; MobData.data is AES over gzip over the
 *   Package protobuf. Records go to the same file; the reply frame is 1, 2, "OK".
 *
 * register() adds the two HTTP paths to a server someone else runs (HTTP or HTTPS); main() runs
 * it alone on HTTPS with a self-signed certificate for the SDK's host names.
 */
package com.ctrip.ubt.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.util.AESCipherUtil;
import com.ctrip.ubt.mobile.util.LZ77Util;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.MobData;
import com.ctrip.ubt.protobuf.Package;
import com.squareup.wire.Wire;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UbtCollector {

    public static final String CONFIG_PATH = "/restapi/soa2/10290/GetConfigData.json";
    public static final String DISPATCH_PATH = "/bf.gif";
    public static final String CONFIG_FILE = "ubt-config.json";
    public static final String RECORDS_FILE = "ubt-records.jsonl";
    public static final String KEYSTORE_FILE = "ubt-collector.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";
    /** Host names the SDK's URLs use; the self-signed certificate covers them. */
    public static final String[] SDK_HOSTS = {"s.tracker.example", "s.uat.tracker.example",
            "m.config.example", "gateway.uat.config.example", "gateway.fws.config.example"};

    /** Positional field names of the HTTP JSON bodies, by record type. */
    private static final Map<String, String[]> BODY_FIELDS = new ConcurrentHashMap<String, String[]>();
    private static final String[] COMMON_FIELDS = {"agent", "appid", "cid", "vid", "sid", "custvars"};
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1,
            33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};
    private static final Map<HttpServer, UbtCollector> REGISTERED = new ConcurrentHashMap<HttpServer, UbtCollector>();

    static {
        BODY_FIELDS.put("m_action", new String[]{"pvid", "ts", "page", "action_code", "target", "category", "extra_data", "sequence"});
        BODY_FIELDS.put("m_metric", new String[]{"pvid", "ts", "page", "metric_name", "metric_value", "tags", "sequence"});
        BODY_FIELDS.put("m_monitor", new String[]{"pvid", "ts", "page", "metric_name", "metric_value", "tags", "sequence"});
        BODY_FIELDS.put("m_pv", new String[]{"pvid", "ts", "page", "duration", "prevpvid", "prevpage", "extra_data", "sequence"});
        BODY_FIELDS.put("m_trace", new String[]{"pvid", "ts", "page", "trace_code", "extra_data", "sequence"});
    }

    private final HttpServer server;
    private final File dataDir;
    private final ServerSocket tcpListener;

    private UbtCollector(HttpServer server, File dataDir) throws IOException {
        this.server = server;
        this.dataDir = dataDir;
        dataDir.mkdirs();
        tcpListener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptTcp();
            }
        }, "UbtCollector-TCP");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Adds the config and bf.gif paths to server, records into dataDir, and starts the TCP
     * listener the served config points at.
     */
    public static void register(HttpServer server, File dataDir) {
        try {
            final UbtCollector collector = new UbtCollector(server, dataDir);
            server.createContext(CONFIG_PATH, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    collector.serveConfig(exchange);
                }
            });
            server.createContext(DISPATCH_PATH, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    collector.serveDispatch(exchange);
                }
            });
            REGISTERED.put(server, collector);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the UBT collector's TCP listener", e);
        }
    }

    /** Removes the paths from server and closes the TCP listener. */
    public static void unregister(HttpServer server) {
        UbtCollector collector = REGISTERED.remove(server);
        if (collector != null) {
            server.removeContext(CONFIG_PATH);
            server.removeContext(DISPATCH_PATH);
            try {
                collector.tcpListener.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    /** Port of the TCP listener register() started for server, or -1. */
    public static int tcpPort(HttpServer server) {
        UbtCollector collector = REGISTERED.get(server);
        return collector == null ? -1 : collector.tcpListener.getLocalPort();
    }

    /** Every record received so far into dataDir, oldest first. */
    public static List<JSONObject> records(File dataDir) {
        File f = new File(dataDir, RECORDS_FILE);
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (!f.exists()) {
            return result;
        }
        synchronized (UbtCollector.class) {
            try {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().length() > 0) {
                        result.add(JSON.parseObject(line));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /** The default config: HTTP sending, TCP hosts on this machine, short dispatch periods. */
    public static String defaultConfig() {
        JSONObject props = new JSONObject(new LinkedHashMap<String, Object>());
        props.put("USE_TCP", "0");
        props.put("IP_LIST", "127.0.0.1:{TCP_PORT}");
        props.put("DISABLED", "0");
        props.put("DISPATCH_PERIOD_WIFI", "2000");
        props.put("DISPATCH_PERIOD_CELLULAR_4G", "2000");
        props.put("DISPATCH_PERIOD_CELLULAR_3G", "2000");
        props.put("DISPATCH_PERIOD_CELLULAR_2G", "2000");
        props.put("EVENT_THRESHOLD_MAXREPEAT", "200");
        props.put("EVENT_THRESHOLD_MAXPERSECOND", "100");
        JSONObject config = new JSONObject(new LinkedHashMap<String, Object>());
        config.put("rev", "1");
        config.put("properties", props);
        return JSON.toJSONString(config, true);
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        try {
            File f = new File(dataDir, CONFIG_FILE);
            if (!f.exists()) {
                Files.write(f.toPath(), defaultConfig().getBytes(StandardCharsets.UTF_8));
            }
            String config = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                    .replace("{TCP_PORT}", String.valueOf(tcpListener.getLocalPort()));
            JSONObject status = new JSONObject();
            status.put("Ack", "Success");
            JSONObject answer = new JSONObject(new LinkedHashMap<String, Object>());
            answer.put("ResponseStatus", status);
            JSON.parseObject(config); // fail early on a broken file
            // The SDK parses Result as JSON text a second time.
            answer.put("Result", config);
            send(exchange, 200, "application/json", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveDispatch(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String d = query.get("d");
        if (d == null) {
            send(exchange, 400, "text/plain", "missing d".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<JSONObject> records;
        try {
            String json = new String(aesDecrypt(LZ77Util.getInstance().decompress(d)), StandardCharsets.UTF_8);
            records = decodeJson(json, "h".equals(query.get("ac")), "1".equals(query.get("realtime")));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", ("cannot decode d: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        save(records);
        send(exchange, 200, "image/gif", GIF);
    }

    /**
     * Turns one HTTP package back into records: ac=h is a flat array of hybrid maps, anything
     * else [[type, version], [common...], [[field...], ...]].
     */
    static List<JSONObject> decodeJson(String json, boolean hybrid, boolean realtime) {
        List<JSONObject> records = new ArrayList<JSONObject>();
        JSONArray root = JSON.parseArray(json);
        if (hybrid) {
            for (int i = 0; i < root.size(); i++) {
                JSONObject r = record("http", "m_hybrid", "1", realtime);
                r.put("fields", root.get(i));
                records.add(r);
            }
            return records;
        }
        JSONArray head = root.getJSONArray(0);
        String type = head.getString(0);
        JSONArray commonValues = root.getJSONArray(1);
        JSONObject common = new JSONObject(new LinkedHashMap<String, Object>());
        for (int i = 0; i < COMMON_FIELDS.length && i < commonValues.size(); i++) {
            common.put(COMMON_FIELDS[i], commonValues.get(i));
        }
        String[] names = BODY_FIELDS.get(type);
        JSONArray bodies = root.getJSONArray(2);
        for (int b = 0; b < bodies.size(); b++) {
            JSONArray values = bodies.getJSONArray(b);
            JSONObject fields = new JSONObject(new LinkedHashMap<String, Object>());
            for (int i = 0; i < values.size(); i++) {
                fields.put(names != null && i < names.length ? names[i] : "f" + i, values.get(i));
            }
            JSONObject r = record("http", type, head.getString(1), realtime);
            r.put("common", common);
            r.put("fields", fields);
            records.add(r);
        }
        return records;
    }

    /** Turns a MobData frame body (TCP path) back into records. */
    static List<JSONObject> decodeMobData(byte[] frame) throws Exception {
        MobData mob = new Wire().parseFrom(frame, MobData.class);
        byte[] gz = aesDecrypt(mob.data.toByteArray());
        Package pkg = new Wire().parseFrom(gunzip(gz), Package.class);
        List<JSONObject> records = new ArrayList<JSONObject>();
        for (Package.SubPack part : pkg.part) {
            addProto(records, part, "m_pv", "2", part.pv);
            addProto(records, part, "m_action", "3", part.action);
            addProto(records, part, "m_metric", "3", part.metric);
            addProto(records, part, "m_trace", "3", part.trace);
            addProto(records, part, "m_monitor", "1", part.monitor);
            addProto(records, part, "m_hybrid", "1", part.hybrid);
        }
        return records;
    }

    private static void addProto(List<JSONObject> records, Package.SubPack part, String type, String version,
                                 List<?> entries) throws IllegalAccessException {
        for (Object entry : entries) {
            JSONObject fields = protoFields(entry);
            Object realtime = fields.get("realtime");
            JSONObject r = record("tcp", type, version, realtime != null && ((Number) realtime).intValue() == 1);
            if (part.common != null) {
                JSONObject common = protoFields(part.common);
                JSONObject ordered = new JSONObject(new LinkedHashMap<String, Object>());
                for (String name : COMMON_FIELDS) {
                    ordered.put(name, "sid".equals(name) ? fields.get("sid") : common.get(name));
                }
                r.put("common", ordered);
            }
            r.put("fields", fields);
            records.add(r);
        }
    }

    /** Public non-static fields of a Wire message; MapFieldEntry lists become maps. */
    private static JSONObject protoFields(Object message) throws IllegalAccessException {
        JSONObject fields = new JSONObject(new LinkedHashMap<String, Object>());
        for (Field f : message.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            Object value = f.get(message);
            if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof MapFieldEntry) {
                Map<String, String> map = new LinkedHashMap<String, String>();
                for (Object o : (List<?>) value) {
                    map.put(((MapFieldEntry) o).key, ((MapFieldEntry) o).value);
                }
                value = map;
            } else if (value instanceof List && ((List<?>) value).isEmpty()) {
                value = Collections.emptyMap();
            }
            fields.put(f.getName(), value);
        }
        return fields;
    }

    private static JSONObject record(String via, String type, String version, boolean realtime) {
        JSONObject r = new JSONObject(new LinkedHashMap<String, Object>());
        r.put("via", via);
        r.put("type", type);
        r.put("version", version);
        r.put("realtime", realtime);
        r.put("received", System.currentTimeMillis());
        return r;
    }

    private void save(List<JSONObject> records) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (JSONObject r : records) {
            sb.append(JSON.toJSONString(r)).append('\n');
        }
        synchronized (UbtCollector.class) {
            Files.write(new File(dataDir, RECORDS_FILE).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private void acceptTcp() {
        while (!tcpListener.isClosed()) {
            try {
                final Socket socket = tcpListener.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serveTcp(socket);
                    }
                }, "UbtCollector-TCP-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveTcp(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readInt(); // frame type, 1 = MobData
            int length = in.readInt();
            byte[] body = new byte[length];
            in.readFully(body);
            save(decodeMobData(body));
            // one write: the SDK reads the reply frame with a single read()
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream frame = new DataOutputStream(reply);
            frame.writeInt(1);
            frame.writeInt(2);
            frame.write("OK".getBytes(StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            out.write(reply.toByteArray());
            out.flush();
        } catch (Exception e) {
            System.err.println("UbtCollector: bad TCP frame: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // done
            }
        }
    }

    /** AES-128/ECB with the SDK's key; PKCS5 padding is PKCS7 for AES's 16-byte blocks. */
    static byte[] aesDecrypt(byte[] data) throws Exception {
        Field key = AESCipherUtil.class.getDeclaredField("AES_PASSWORD");
        key.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec((byte[]) key.get(null), "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // d is URL-safe Base64 and must stay as sent ('+' is not in its alphabet anyway)
            query.put(URLDecoder.decode(k, "UTF-8"), "d".equals(k) ? v : URLDecoder.decode(v, "UTF-8"));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The server-side TLS context for main(): a self-signed certificate for SDK_HOSTS, localhost
     * and 127.0.0.1, made with the JDK's keytool into dataDir/ubt-collector.p12 on first use.
     * Clients trust it through trustContext(dataDir) or -Djavax.net.ssl.trustStore=that file.
     */
    public static SSLContext serverContext(File dataDir) throws Exception {
        KeyStore ks = keyStore(dataDir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A client TLS context that trusts the certificate serverContext(dataDir) serves. */
    public static SSLContext trustContext(File dataDir) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore(dataDir));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    private static synchronized KeyStore keyStore(File dataDir) throws Exception {
        dataDir.mkdirs();
        File f = new File(dataDir, KEYSTORE_FILE);
        if (!f.exists()) {
            StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
            for (String host : SDK_HOSTS) {
                san.append(",dns:").append(host);
            }
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ubt-collector", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=ubt-collector", "-ext", san.toString(),
                    "-storetype", "PKCS12", "-keystore", f.getAbsolutePath(), "-storepass", KEYSTORE_PASSWORD,
                    "-keypass", KEYSTORE_PASSWORD).redirectErrorStream(true).start();
            String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0 || !f.exists()) {
                throw new IOException("keytool failed: " + out);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(f);
        try {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        return ks;
    }

    /**
     * Runs the stand-in alone: java ... com.ctrip.ubt.collector.UbtCollector PORT DATA_DIR [--http]
     * (HTTPS on 127.0.0.1:PORT unless --http; map the SDK's hosts to 127.0.0.1 on the client).
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: UbtCollector PORT DATA_DIR [--http]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File dataDir = new File(args[1]);
        boolean http = args.length > 2 && "--http".equals(args[2]);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (http) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverContext(dataDir)));
            server = https;
        }
        register(server, dataDir);
        server.start();
        System.out.println("UBT collector on " + (http ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort()
                + " (TCP " + tcpPort(server) + "), records in " + new File(dataDir, RECORDS_FILE).getAbsolutePath()
                + (http ? "" : ", trust store " + new File(dataDir, KEYSTORE_FILE).getAbsolutePath()
                + " (PKCS12, password " + KEYSTORE_PASSWORD + ")"));
    }
}
