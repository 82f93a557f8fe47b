/*
 * Probes the network path to CDN URLs listed in the remote config "TEST_CDN" and reports DNS,
 * connect, first-byte and download timings as metrics. init gates each run: it needs a connected
 * network, at least 12 hours since the stored "TEST_CDN_TIME", and a 10% random draw, and then
 * runs testCDN on a new thread. For each comma-separated URL, testCDN times DNS resolution, then
 * passes the URL to httpsURLTest (HttpsURLConnection) or httpURLTest (a hand-written HTTP/1.1
 * request over a raw socket). Both report through sendMetricByResponse or sendMetricByException.
 * testCDN finally stores the finish time, which the next init uses for the 12-hour gap.
 */
package com.ctrip.ubt.mobile.metric;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CDNCheck {
    private static final int HTTPS_PORT = 443;
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final String LOG_TAG = "UBTMobileAgent-" + CDNCheck.class.getSimpleName();

    /**
     * Set only after a run has started, so an init that stops at the network, interval or sampling
     * check lets a later call try again.
     */
    private boolean isInited = false;

    private static CDNCheck INSTANCE = new CDNCheck();

    private CDNCheck() {
    }

    /**
     * Reads the first DNS server from the Android system property net.dns1 by running getprop and
     * reading one line of its output. Returns null if the command throws an IOException.
     */
    private String getLocalDNS() {
        String localDNS = null;
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop net.dns1");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            localDNS = reader.readLine();
        } catch (IOException e) {
            LogCatUtil.e(LOG_TAG, e.getMessage());
        } finally {
            try {
                reader.close();
                process.destroy();
            } catch (Exception e) {
                LogCatUtil.e(LOG_TAG, e.getMessage());
            }
        }

        return localDNS;
    }

    /**
     * Times plain HTTP by hand so the phases can be separated: TCP connect, time to first byte,
     * and content download. The response is read until the server closes the socket, which the
     * "Connection: close" header asks for.
     */
    private void httpURLTest(URL url, int port) {
        Map<String, String> metricsMap = new HashMap<String, String>();
        metricsMap.put("https", "0");
        metricsMap.put("url", url.toString());

        Socket socket = null;
        OutputStreamWriter writer = null;
        InputStream in = null;
        try {
            socket = new Socket();
            long startTime = System.nanoTime();
            socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT);
            long tcpFinishTime = System.nanoTime();
            socket.setTcpNoDelay(true);
            writer = new OutputStreamWriter(socket.getOutputStream());
            // The request line carries only the URL path, so any query string is not sent; an
            // empty path becomes "/".
            writer.write(String.format("GET %s HTTP/1.1\r\nHost:%s\r\nConnection: close\r\n\r\n",TextUtils.isEmpty(url.getPath()) ? "/" : url.getPath(),url.getHost()));
            writer.flush();
            List<Byte> buf = new ArrayList<Byte>();
            long requestFinishTime = System.nanoTime();
            // responseReceivedTime starts equal to the request end and is overwritten when the
            // first byte arrives. An empty response therefore gives a ttfb near zero and puts the
            // whole wait into the download time.
            long responseReceivedTime = System.nanoTime();
            long i = 0;
            in = socket.getInputStream();
            int temp;
            String lineStr = "",code="",msg="";
            // Reads one byte at a time into a list of boxed bytes; i serves only to detect the
            // first byte.
            while ((temp = in.read()) != -1) {
                if(i == 0)
                {
                    responseReceivedTime = System.nanoTime();
                }
                i++;
                buf.add(Byte.valueOf((byte) temp));
            }
            long responseFinishTime = System.nanoTime();
            byte[] bytes = new byte[buf.size()];
            for (int cnt = 0; cnt < buf.size(); cnt++) {
                bytes[cnt] = buf.get(cnt).byteValue();
            }

            String result = new String(bytes, "UTF-8");
            if (result.length() != 0) {
                // Only the text before the first blank line is treated as headers. "HTTP/1.1 200
                // OK" gives code "200" and msg "OK"; a status line with fewer than three
                // space-separated parts leaves code empty.
                String[] headers = result.split("\r\n\r\n")[0].trim().split("\r\n");
                for (String key : headers) {
                    lineStr = key.trim();
                    if (lineStr.startsWith("HTTP/1")) {
                        String[] firstLine = lineStr.split(" ", 3);
                        if (firstLine.length >= 3) {
                            code = firstLine[1].trim();
                            msg = firstLine[2].trim();
                        }
                    }
                    // Matching is by prefix, so any header starting with X-Varnish, X-Via or
                    // X-Cache is stored under that key, and a later matching line overwrites an
                    // earlier one.
                    if (lineStr.startsWith("X-Varnish")) {
                        String s = splitResponseHeadKeyValue(lineStr);
                        metricsMap.put("X-Varnish", s);
                    }
                    if (lineStr.startsWith("X-Via")) {
                        String s = splitResponseHeadKeyValue(lineStr);
                        metricsMap.put("X-Via", s);
                    }
                    if (lineStr.startsWith("X-Cache")) {
                        String s = splitResponseHeadKeyValue(lineStr);
                        metricsMap.put("X-Cache", s);
                    }
                }
            }

            writer.close();
            in.close();

            // Nanosecond differences are divided by 1e6 to get milliseconds as floats; 35,000,000
            // ns becomes 35.0.
            float connectTime = ((tcpFinishTime - startTime) / 1000000.0f);
            float ttfb = ((responseReceivedTime - requestFinishTime) / 1000000.0f);
            float contentDownTime = ((responseFinishTime - responseReceivedTime) / 1000000.0f);

            if (code != "") {
                sendMetricByResponse(metricsMap, Integer.valueOf(code), msg, connectTime);
            }

            // All three timing metrics share metricsMap. It also holds the "code" tag, plus
            // "error" for codes outside 200–399, once sendMetricByResponse has run.
            UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.cdn.connect",
                    Float.valueOf(connectTime), metricsMap);
            UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.cdn.ttfb",
                    Float.valueOf(ttfb), metricsMap);
            UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.cdn.content",
                    Float.valueOf(contentDownTime), metricsMap);
        } catch (Throwable t) {
            // Any failure, including a timeout or a status code that cannot be parsed, is reported
            // as a failed request.
            sendMetricByException(metricsMap, t.getMessage());
            LogCatUtil.e(LOG_TAG, t.getMessage());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LogCatUtil.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Times connect and TLS handshake together as a single value; no response body is read.
     */
    private void httpsURLTest(URL url) {
        Map<String, String> metricsMap = new HashMap<String, String>();
        metricsMap.put("https", "1");
        metricsMap.put("url", url.toString());

        long startTime, httpcomplated;
        int responsecode;
        HttpsURLConnection connection = null;

        try {
            startTime = System.nanoTime();
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setUseCaches(false);
            connection.connect();

            httpcomplated = System.nanoTime();
            responsecode = connection.getResponseCode();
            // "1" marks that the first attempt's handshake succeeded. The retry in trustAllCert
            // tags "0" instead.
            metricsMap.put("cert_trust", "1");
            String responseMsg = connection.getResponseMessage();

            sendMetricByResponse(metricsMap, responsecode, responseMsg,
                    ((httpcomplated - startTime) / 1000000.0f));
        } catch (SSLHandshakeException ex) {
            // A handshake failure leads to a second attempt through trustAllCert, which reports
            // its own success or failure.
            trustAllCert(url, metricsMap);
        } catch (Throwable t) {
            sendMetricByException(metricsMap, t.getMessage());
            LogCatUtil.e(LOG_TAG, t.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A failure is always sent with value 0. The message is cut to its first 100 characters and
     * left out when null or empty.
     */
    private void sendMetricByException(Map<String, String> metricsMap, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            msg = msg.length() >= 100 ? msg.substring(0, 100) : msg;
            metricsMap.put("error", msg);
        }
        UBTMobileAgent.getInstance().sendMetric("ubt.network.request.fail", Integer.valueOf(0), metricsMap);
    }

    private void sendMetricByResponse(Map<String, String> metricsMap, int responseCode, String msg, float value) {
        metricsMap.put("code", String.valueOf(responseCode));
        // 2xx and 3xx count as success, with the timing as the value: 301 succeeds, while 404
        // fails with its reason phrase as the "error" tag.
        if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            UBTMobileAgent.getInstance().sendMetric("ubt.network.request.success", value, metricsMap);
        } else {
            metricsMap.put("error", msg);
            UBTMobileAgent.getInstance().sendMetric("ubt.network.request.fail", Integer.valueOf(0), metricsMap);
        }
    }

    /**
     * Returns the trimmed text after the first colon, or the whole line if it has none: "X-Cache:
     * HIT" gives "HIT".
     */
    private String splitResponseHeadKeyValue(String key) {
        String[] splitKeyValue = key.split(":", 2);
        return splitKeyValue.length >= 2 ? splitKeyValue[1].trim() : key;
    }

    private void trustAllCert(URL url, Map<String, String> metricsMap) {
        if (url == null) {
            return;
        }
        HttpsURLConnection connection = null;
        // Tags the retried attempt so its result can be told apart from a first-attempt success.
        metricsMap.put("cert_trust", "0");
        try {

            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }};

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());

            long startTime = System.nanoTime();
            connection = (HttpsURLConnection) url.openConnection();
            // Trust-all factory only for this probe connection, not process-wide
            connection.setSSLSocketFactory(sc.getSocketFactory());
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            connection.connect();

            long httpcomplated = System.nanoTime();
            int responseCode = connection.getResponseCode();
            String responseMsg = connection.getResponseMessage();
            sendMetricByResponse(metricsMap, responseCode, responseMsg,
                    ((httpcomplated - startTime) / 1000000.0f));
        } catch (Throwable t) {
            sendMetricByException(metricsMap, t.getMessage());
            LogCatUtil.e(LOG_TAG, t.getMessage());
        }
    }

    public void init(Context context) {
        if (isInited) {
            return;
        }
        if (!NetworkUtil.isNetworkConnected(context)) {
            LogCatUtil.d(LOG_TAG, "Network is not available, CDN check break.");
            return;
        }
        long lastTestCDNTime = DispatcherContext.getInstance().getConfigLong("TEST_CDN_TIME", 0);
        long now = System.currentTimeMillis();
        // 43200000 ms is 12 hours. A missing stored time defaults to 0, so the first run always
        // passes this check.
        if ((now - lastTestCDNTime) < 43200000) {
            LogCatUtil.d(LOG_TAG, "Last CDN test is in 12h, so ignore this time.");
            return;
        }
        // nextInt(100)+1 lies in 1..100, and only 1..10 continue, which gives a 10% chance.
        int rdmRate = new Random().nextInt(100) + 1;
        if (rdmRate > 10) {
            LogCatUtil.d(LOG_TAG, "CDN check collecting rate is 10%. Not hit, so ignore this time.");
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                testCDN();
            }
        }).start();

        isInited = true;
    }

    /**
     * Also public, so callers can run it without init's gates. It runs on the calling thread and
     * does blocking network I/O.
     */
    public void testCDN() {
        String cdnUrls = DispatcherContext.getInstance().getConfigString("TEST_CDN", "");
        if (cdnUrls == null || cdnUrls.trim().length() < 1) {
            LogCatUtil.d(LOG_TAG, "Not found the remote config TEST_CDN, so CDN check break.");
            return;
        }
        // Each URL gets its own tag map. An invalid URL or a failed lookup sends
        // "fx.ubt.mobile.cdn.fail" and moves on to the next entry.
        for (int i = 0; i < cdnUrls.split(",").length; i++) {
            Map<String, String> metricsMap = new HashMap<String, String>();
            metricsMap.put("url", cdnUrls.split(",")[i].trim());
            try {
                URL url = new URL(cdnUrls.split(",")[i].trim());
                String host = url.getHost();

                long dnsUsed = 0;
                long startTime = System.nanoTime();
                // The time around getByName covers resolution, including any answer served from a
                // cache.
                InetAddress ia = InetAddress.getByName(host);
                long endTime = System.nanoTime();
                dnsUsed = endTime - startTime;
                if (ia != null) {
                    String ipAddress = ia.getHostAddress();
                    metricsMap.put("ip", ipAddress);
                } else {
                    metricsMap.put("ip", "");
                }

                String dnsServer = getLocalDNS();
                if (dnsServer != null && dnsServer.length() != 0) {
                    metricsMap.put("servers", dnsServer);
                }

                float cost = dnsUsed / 1000000.0f;
                UBTMobileAgent.getInstance().sendMetric("ubt.network.dns", Float.valueOf(cost), metricsMap);

                // The port only matters for plain HTTP. httpsURLTest opens the URL as given and
                // ignores it.
                int port = url.getPort() != -1 ? url.getPort() : 80;
                if ("https".equals(url.getProtocol())) {
                    port = HTTPS_PORT;
                }

                if ("https".equals(url.getProtocol())) {
                    httpsURLTest(url);
                } else {
                    httpURLTest(url, port);
                }
            } catch (Throwable t) {
                UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.cdn.fail", Float.valueOf(1), metricsMap);
                LogCatUtil.e(LOG_TAG, t.getMessage());
            }
        }

        // Written after every URL has been tried, even if all failed, so a failed run still starts
        // the 12-hour wait.
        String currentTime = String.valueOf(System.currentTimeMillis());
        DispatcherContext.getInstance().updateConfig("TEST_CDN_TIME", currentTime);
    }

    public static CDNCheck getInstance() {
        return INSTANCE;
    }
}
