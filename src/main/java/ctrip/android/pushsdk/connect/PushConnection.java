package ctrip.android.pushsdk.connect;

import ctrip.android.pushsdk.PushLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The app's own push channel: one TCP connection to the push server, on a background thread.
 * <p>
 * Each packet on the wire is a 4-byte big-endian length followed by that many bytes of UTF-8
 * JSON, encoded and decoded by ProtocolHandler. The client logs in with its acid (first the
 * client id, then the acid the server's login response gave), sends a heartbeat every "alive"
 * seconds of the login response, acknowledges every push message with its acid and mid, and
 * hands each new message to the listener. A lost connection or a broken packet closes the
 * socket and the client connects again after a growing delay (2 s up to 60 s).
 */
public class PushConnection implements Runnable {

    public interface Listener {
        void onMessage(String mid, String title, String body, String extension);
    }

    private static final String TAG = "PushConnection";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /* A frame longer than this is not a push packet. */
    static final int MAX_PACKAGE_LENGTH = 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    /* Heartbeat interval when the login response gives none, in seconds. */
    private static final int DEFAULT_KEEP_ALIVE = 60;
    private static final long MIN_RETRY_DELAY_MS = 2 * 1000;
    private static final long MAX_RETRY_DELAY_MS = 60 * 1000;

    private final String host;
    private final int port;
    private final Listener listener;
    private volatile String acid;
    private volatile boolean running = false;
    private volatile Socket socket;
    private Thread thread;
    private boolean loggedIn;
    private int cacheIdExpire;
    /* mid -> time received, to drop a message the server sends again within cacheIdExpire. */
    private final Map<String, Long> receivedIds = new HashMap<>();

    public PushConnection(String host, int port, String clientId, Listener listener) {
        this.host = host;
        this.port = port;
        this.acid = clientId;
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this, "PushChannel");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        closeQuietly(socket);
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        long retryDelay = MIN_RETRY_DELAY_MS;
        while (running) {
            loggedIn = false;
            try {
                session();
            } catch (IOException e) {
                PushLog.e(TAG, "push channel closed: " + e);
            } catch (ProtocolException e) {
                PushLog.e(TAG, "push channel protocol error: " + e);
            }
            if (!running) {
                break;
            }
            if (loggedIn) {
                retryDelay = MIN_RETRY_DELAY_MS;
            }
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                break;
            }
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY_MS);
        }
        PushLog.d(TAG, "push channel stopped");
    }

    private void session() throws IOException, ProtocolException {
        Socket s = new Socket();
        socket = s;
        ScheduledExecutorService heartbeat = null;
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(CONNECT_TIMEOUT_MS);
            PushLog.d(TAG, "connected to " + host + ":" + port);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            writePackage(out, ProtocolHandler.encodeLoginRequest(acid));

            while (running) {
                BasePackage pkg = ProtocolHandler.decodePackage(readPackage(in));
                if (pkg instanceof LoginResponse) {
                    LoginResponse login = (LoginResponse) pkg;
                    acid = login.acid;
                    cacheIdExpire = login.cacheIdExpire;
                    int keepAlive = login.keepAliveIntelval > 0 ? login.keepAliveIntelval : DEFAULT_KEEP_ALIVE;
                    // Three missed heartbeat answers in a row mean the connection is dead.
                    s.setSoTimeout(keepAlive * 3 * 1000);
                    if (heartbeat == null) {
                        heartbeat = startHeartbeat(out, keepAlive);
                    }
                    loggedIn = true;
                    PushLog.d(TAG, "logged in, acid=" + acid + ", alive=" + keepAlive);
                } else if (pkg instanceof PushMessage) {
                    PushMessage msg = (PushMessage) pkg;
                    writePackage(out, ProtocolHandler.encodePushMsgAct(msg.acid, msg.mid));
                    if (isNew(msg.mid) && !isExpired(msg.expired)) {
                        listener.onMessage(msg.mid, msg.title, msg.body, msg.extension);
                    }
                } else if (pkg instanceof NoMessageResponse) {
                    PushLog.d(TAG, "no message");
                } else if (pkg instanceof HeartbeatResponse) {
                    PushLog.d(TAG, "heartbeat answered");
                }
                // Any other service code decodes to null and is ignored.
            }
        } finally {
            if (heartbeat != null) {
                heartbeat.shutdownNow();
            }
            closeQuietly(s);
        }
    }

    private ScheduledExecutorService startHeartbeat(final DataOutputStream out, int keepAlive) {
        final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    writePackage(out, ProtocolHandler.encodeHeartBeatRequest());
                } catch (IOException e) {
                    // The reader then fails on the closed socket and reconnects.
                    closeQuietly(socket);
                    heartbeat.shutdown();
                }
            }
        }, keepAlive, keepAlive, TimeUnit.SECONDS);
        return heartbeat;
    }

    /**
     * False for a mid already received less than cacheIdExpire seconds ago (the server sends a
     * message again when its ack got lost). With cacheIdExpire 0 nothing is remembered.
     */
    private boolean isNew(String mid) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = receivedIds.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue() > cacheIdExpire * 1000L) {
                it.remove();
            }
        }
        if (receivedIds.containsKey(mid)) {
            return false;
        }
        if (cacheIdExpire > 0) {
            receivedIds.put(mid, now);
        }
        return true;
    }

    /**
     * "expired" is the time the message stops being worth showing, in epoch milliseconds
     * (or seconds, for values too small to be milliseconds). A value that is not a number
     * does not expire the message.
     */
    private static boolean isExpired(String expired) {
        long time;
        try {
            time = Long.parseLong(expired.trim());
        } catch (Exception e) {
            return false;
        }
        if (time <= 0) {
            return false;
        }
        if (time < 100000000000L) {
            time *= 1000;
        }
        return time < System.currentTimeMillis();
    }

    /**
     * Writes one frame: length, then the UTF-8 bytes of the JSON packet.
     */
    static void writePackage(DataOutputStream out, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF8);
        synchronized (out) {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * Reads one frame; a length that is not positive or above MAX_PACKAGE_LENGTH is a
     * ProtocolException.
     */
    static byte[] readPackage(DataInputStream in) throws IOException, ProtocolException {
        int length = in.readInt();
        if (length <= 0 || length > MAX_PACKAGE_LENGTH) {
            throw new ProtocolException("bad packet length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
