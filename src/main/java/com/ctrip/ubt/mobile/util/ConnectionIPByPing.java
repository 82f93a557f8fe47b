/*
 * Keeps a list of server addresses from the "IP_LIST" config entry and scores each one by ping
 * time, exposing the scores as an address-to-weight map. getConfigServerIPList has to fill the
 * list first. After that, refreshIPByPing, at most once every two minutes, starts a background
 * thread that pings each entry's host and passes each result to reportIP. The enum constant holds
 * the one shared instance, and callers read its weights through getIPWeight.
 */
package com.ctrip.ubt.mobile.util;

import com.ctrip.ubt.mobile.common.DispatcherContext;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionIPByPing {

    private static final String LOG_TAG = "UBTMobileAgent-" + ConnectionIPByPing.class.getSimpleName();

    /**
     * Enum-held singleton: the one ConnectionIPByPing is created when the enum class initializes.
     */
    public enum InstanceEnum {
        ConnectionIPWeight(new ConnectionIPByPing());
        ;

        private ConnectionIPByPing instance;

        private InstanceEnum(ConnectionIPByPing instance) {
            this.instance = instance;
        }

        public static ConnectionIPByPing getInstance(InstanceEnum instance) {
            return instance.instance;
        }
    }

    private long lastRefreshIPTimestamp = 0;
    private ArrayList<String> ipList = new ArrayList<String>();
    private ConcurrentHashMap<String, Integer> ipWeight = new ConcurrentHashMap<String, Integer>();

    public void getConfigServerIPList() {

        String configServerList = DispatcherContext.getInstance().getConfigString("IP_LIST", "");
        if ((configServerList == null) || (configServerList.trim().length() < 1)) {
            LogCatUtil.e(LOG_TAG, "Not found the server ip address String.");
            return;
        }

        // The string is split on commas with no trimming, and entries already in the list are
        // skipped, so repeated calls only add new addresses.
        String[] ipArr = configServerList.split(",");
        for (String ip : ipArr) {
            if (!ipList.contains(ip)) {
                ipList.add(ip);
            }
        }
    }

    public synchronized void refreshIPByPing() {
        long timespanFromLastTimeRefresh = System.currentTimeMillis() - lastRefreshIPTimestamp;
        // The limit is 2 × 60 × 1000 = 120000 ms. Because the timestamp starts at 0, the first
        // call passes.
        if (timespanFromLastTimeRefresh < 1000 * 60 * 2) {
            return;
        }

        // The timestamp is set before the empty check, so a call with an empty list still starts a
        // new two-minute wait.
        lastRefreshIPTimestamp = System.currentTimeMillis();
        if (ipList.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String sip : getIPList()) {
                    // Entries may be written as host:port; only the host part is pinged.
                    String host = sip.split(":")[0];
                    HostPinger pinger = new HostPinger(new HostPinger.HostPingFinishedListener() {

                        @Override
                        public void onHostPingFinished(String hostName, float result) {
                            // faster ping gives a higher score
                            int score = result > 0 ? Math.round((2000 - result)) : 0;
                            // For example, a 150 ms ping scores 2000 − 150 = 1850, and a 2500 ms
                            // ping gives −500, which reportIP clamps to 0. A result of 0 or less
                            // scores 0.
                            reportIP(hostName, score);
                        }
                    });
                    pinger.pingHost(host);
                }
            }

        }).start();
    }

    public void reportIP(String ip, int score) {

        if (ipList.isEmpty()) {
            return;
        }

        for (String sip : ipList) {
            // An entry matches if it equals the reported name or its host part does. Reporting
            // host a therefore updates both a:80 and a:443.
            if (!sip.equals(ip) && !sip.split(":")[0].equals(ip)) {
                continue;
            }
            score = Math.max((Math.min(score, 2000)), 0);
            ipWeight.put(sip, score);
        }
    }

    private ConnectionIPByPing() {
    }

    private ArrayList<String> getIPList() {
        return ipList;
    }

    public static ConnectionIPByPing getInstance() {
        return InstanceEnum.getInstance(InstanceEnum.ConnectionIPWeight);
    }

    public ConcurrentHashMap<String, Integer> getIPWeight() {
        return getInstance().ipWeight;
    }
}
