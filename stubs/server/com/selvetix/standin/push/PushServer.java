// Stand-in for the app's push server (the server end of ctrip.android.pushsdk's own TCP channel,
// which can't be had). Plain Java, no dependencies.
//
// Wire format, the same as the app's client (ctrip.android.pushsdk.connect.PushConnection /
// ProtocolHandler): every packet is a 4-byte big-endian length followed by UTF-8 JSON.
//   client -> server: login {"ver":1,"svc":1,"acid":..}, heartbeat {"ver":1,"svc":4},
//                     ack {"ver":1,"svc":7,"acid":..,"mid":..}
//   server -> client: login response {"ver":1,"svc":2,"acid":..,"alive":..,"cacheIdExpire":..,
//                     "cacheBodyExpire":..}, no message {"ver":1,"svc":3,"acid":..},
//                     heartbeat response {"ver":1,"svc":4},
//                     push {"ver":1,"svc":6,"acid":..,"mid":..,"expired":..,"body":..,"title":..,"ext":..}
// A client that logs in without an acid is given a new one. Messages pushed while no client is
// logged in wait for the next login.
//
// Run:  java -cp <test classes> com.selvetix.standin.push.PushServer <port> [aliveSeconds [address]]
// (port 0: a free one, printed; address: listen there only, e.g. 127.0.0.1)
// then type one message per line on standard input:  body   |   title|body   |   title|body|uri
// (the uri goes into ext as {"uri":...}, the page the notification opens; without one ext is {}).
package com.selvetix.standin.push;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushServer {
    private static final int MAX_PACKAGE_LENGTH = 1024 * 1024;
    private static final long MESSAGE_LIFETIME_MS = 24L * 60 * 60 * 1000;

    private final ServerSocket serverSocket;
    private final int alive;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String[]> pending = new ArrayList<>();
    private final Set<String> acked = ConcurrentHashMap.newKeySet();
    private final AtomicInteger logins = new AtomicInteger();
    private final AtomicInteger heartbeats = new AtomicInteger();
    // Seeded with the start time so ids stay unique across restarts (clients drop a mid they saw).
    private final AtomicLong nextMid = new AtomicLong(System.currentTimeMillis());
    private volatile boolean closed;

    /**
     * Listens on the port (0 = any free port) of all interfaces; alive is the heartbeat interval
     * in seconds given to clients at login.
     */
    public PushServer(int port, int alive) throws IOException {
        this(new ServerSocket(port), alive);
    }

    /** Listens on the given address only (tests use the loopback address). */
    public PushServer(InetAddress address, int port, int alive) throws IOException {
        this(new ServerSocket(port, 50, address), alive);
    }

    private PushServer(ServerSocket serverSocket, int alive) {
        this.serverSocket = serverSocket;
        this.alive = alive;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "PushServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Sends a push message to every logged-in client, or keeps it for the next login when none
     * is. ext is the message's extension JSON (e.g. {"uri":"..."}), or null. Returns the mid.
     */
    public String push(String title, String body, String ext) {
        String mid = String.valueOf(nextMid.getAndIncrement());
        String[] message = {mid, title, body, ext, String.valueOf(System.currentTimeMillis() + MESSAGE_LIFETIME_MS)};
        int sent = 0;
        synchronized (pending) {
            for (Client client : clients) {
                if (client.acid != null && client.send(pushPacket(client.acid, message))) {
                    sent++;
                }
            }
            if (sent == 0) {
                pending.add(message);
            }
        }
        log("push " + mid + " -> " + (sent == 0 ? "queued" : sent + " client(s)"));
        return mid;
    }

    /** Waits up to timeoutMs for a client to acknowledge mid. */
    public boolean awaitAck(String mid, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!acked.contains(mid)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public int getLoginCount() {
        return logins.get();
    }

    public int getHeartbeatCount() {
        return heartbeats.get();
    }

    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Client client : clients) {
            client.close();
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                final Client client = new Client(socket);
                clients.add(client);
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        client.readLoop();
                    }
                }, "PushServer-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!closed) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private final class Client {
        private final Socket socket;
        private final DataOutputStream out;
        private volatile String acid;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (!closed) {
                    int length = in.readInt();
                    if (length <= 0 || length > MAX_PACKAGE_LENGTH) {
                        log("bad packet length " + length + ", closing");
                        break;
                    }
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    handle(new String(bytes, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // client gone
            } finally {
                clients.remove(this);
                close();
            }
        }

        private void handle(String json) {
            Integer svc = intField(json, "svc");
            if (svc == null) {
                log("packet without svc: " + json);
                return;
            }
            switch (svc) {
                case 1: {
                    String loginAcid = stringField(json, "acid");
                    String newAcid = loginAcid == null || loginAcid.isEmpty() ? UUID.randomUUID().toString() : loginAcid;
                    send("{\"ver\":1,\"svc\":2,\"acid\":" + quote(newAcid) + ",\"alive\":" + alive
                            + ",\"cacheIdExpire\":600,\"cacheBodyExpire\":600}");
                    logins.incrementAndGet();
                    log("login " + newAcid);
                    List<String[]> queued;
                    synchronized (pending) {
                        acid = newAcid;
                        queued = new ArrayList<>(pending);
                        pending.clear();
                    }
                    if (queued.isEmpty()) {
                        send("{\"ver\":1,\"svc\":3,\"acid\":" + quote(newAcid) + "}");
                    }
                    for (String[] message : queued) {
                        send(pushPacket(newAcid, message));
                    }
                    break;
                }
                case 4:
                    heartbeats.incrementAndGet();
                    send("{\"ver\":1,\"svc\":4}");
                    break;
                case 7: {
                    String mid = stringField(json, "mid");
                    if (mid != null) {
                        acked.add(mid);
                        log("ack " + mid);
                    }
                    break;
                }
                default:
                    log("unknown packet: " + json);
            }
        }

        boolean send(String json) {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            try {
                synchronized (out) {
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    out.flush();
                }
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A push packet: {"ver":1,"svc":6,"acid","mid","expired","body","title","ext"}. */
    static String pushPacket(String acid, String[] message) {
        StringBuilder sb = new StringBuilder("{\"ver\":1,\"svc\":6");
        sb.append(",\"acid\":").append(quote(acid));
        sb.append(",\"mid\":").append(quote(message[0]));
        sb.append(",\"expired\":").append(quote(message[4]));
        sb.append(",\"body\":").append(quote(message[2] == null ? "" : message[2]));
        if (message[1] != null) {
            sb.append(",\"title\":").append(quote(message[1]));
        }
        if (message[3] != null) {
            sb.append(",\"ext\":").append(quote(message[3]));
        }
        return sb.append('}').toString();
    }

    /** JSON string literal. */
    static String quote(String s) {
        return new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(s);
    }

    /** The value of a numeric top-level key of a flat JSON packet, or null. */
    static Integer intField(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    /** The value of a string (or number) top-level key of a flat JSON packet, or null. */
    static String stringField(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
        if (!m.find()) {
            return null;
        }
        if (m.group(2) == null) {
            return m.group(1);
        }
        return m.group(2).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\");
    }

    /** The ext JSON for a page uri. */
    public static String uriExt(String uri) {
        return "{\"uri\":" + quote(uri) + "}";
    }

    private static void log(String line) {
        System.out.println("[push-server] " + line);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PushServer <port> [aliveSeconds [address]]");
            System.exit(2);
        }
        int alive = args.length > 1 ? Integer.parseInt(args[1]) : 60;
        PushServer server = args.length > 2 ? new PushServer(InetAddress.getByName(args[2]), Integer.parseInt(args[0]), alive)
                : new PushServer(Integer.parseInt(args[0]), alive);
        log("listening on port " + server.getPort() + "; one message per line: body | title|body | title|body|uri");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.split("\\|", 3);
            // The app shows only messages that carry an ext object, so a line without a uri sends
            // an empty one (the tap then opens the home page).
            if (parts.length == 1) {
                server.push(null, parts[0], "{}");
            } else if (parts.length == 2) {
                server.push(parts[0], parts[1], "{}");
            } else {
                server.push(parts[0], parts[1], uriExt(parts[2]));
            }
        }
        server.close();
    }
}
