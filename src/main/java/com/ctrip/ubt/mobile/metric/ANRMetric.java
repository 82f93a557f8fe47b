package com.ctrip.ubt.mobile.metric;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;

/**
 * Starts the ANR watchdog once per process, when the server's ANR_TRACK weight enables it for
 * this install. The watchdog reports fx.ubt.mobile.appanr metrics.
 */
public class ANRMetric {
    private static final String LOG_TAG = "UBTMobileAgent-ANRMetric";
    private static ANRWatch watch;

    private ANRMetric() {
    }

    public static synchronized void startANRWatch() {
        if (watch != null) {
            return;
        }
        if (!DispatcherContext.getInstance().switchANRTrack()) {
            LogCatUtil.d(LOG_TAG, "ANR track is switched off by config.");
            return;
        }
        watch = new ANRWatch();
        watch.setName("UBT-ANRWatch");
        watch.setDaemon(true);
        watch.start();
    }
}
