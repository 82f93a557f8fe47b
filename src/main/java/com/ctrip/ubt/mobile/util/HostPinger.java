package com.ctrip.ubt.mobile.util;

import java.net.InetAddress;

/**
 * Measures how long a host takes to answer a reachability probe (ICMP echo, or a TCP probe where
 * ICMP is not allowed) and reports the time in milliseconds to the listener; -1 when it does not
 * answer within the timeout.
 */
public class HostPinger {
    private static final String LOG_TAG = "UBTMobileAgent-HostPinger";
    private static final int TIMEOUT_MS = 2000;

    public interface HostPingFinishedListener {
        void onHostPingFinished(String hostName, float result);
    }

    private final HostPingFinishedListener listener;

    public HostPinger(HostPingFinishedListener listener) {
        this.listener = listener;
    }

    /** Pings on the calling thread, then calls the listener. */
    public void pingHost(String host) {
        float result = -1f;
        try {
            InetAddress address = InetAddress.getByName(host);
            long start = System.nanoTime();
            if (address.isReachable(TIMEOUT_MS)) {
                result = Math.max(0.001f, (System.nanoTime() - start) / 1000000f);
            }
        } catch (Throwable e) {
            LogCatUtil.w(LOG_TAG, "ping " + host + " failed: " + e.getMessage());
        }
        if (listener != null) {
            listener.onHostPingFinished(host, result);
        }
    }
}
