/*
 * Measures app launch time as the gap between this class loading and the first main-thread message
 * run after init. It reports that value five seconds later, together with an optional reuse
 * interval measured from a caller-supplied timestamp.
 */
package com.ctrip.ubt.mobile.metric;

import android.content.Context;
import android.os.Handler;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.util.Map;

public class LoadTimeMetric {

    private static final String LOG_TAG = "UBTMobileAgent-" + LoadTimeMetric.class.getSimpleName();
    /**
     * Fixed at class initialization, which creating the static INSTANCE triggers on first use;
     * this is the launch-time start point.
     */
    private static final long loadStartTime = System.currentTimeMillis();
    private static long loadTime = -1;
    private Context mContext;
    private boolean isInited = false;

    private static LoadTimeMetric INSTANCE = new LoadTimeMetric();

    private LoadTimeMetric() {
    }

    /**
     * reuseStartTime is a millisecond timestamp. A value of zero or below skips the reuse metric.
     */
    public void init(Context context , final long reuseStartTime) {
        if (isInited) {
            return;
        }
        this.mContext = context;
        final Handler handler = new Handler(mContext.getMainLooper());
       
       // Posting to the main looper delays the end timestamp until the main thread has finished
       // the work already queued ahead of it.
       handler.post(new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis();
                long start = getLoadStartTime();

                // This local shadows the static field; setLoadTime is what stores it.
                long  loadTime = end - start;
                setLoadTime(loadTime);
                LogCatUtil.d(getLogTag(), "loadTime:" + getLoadTimeValue());
                // After 5000 ms, sends the launch time and, if requested, the time from
                // reuseStartTime to that send.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.launch" , getLoadTimeValue() , (Map)null);

                        if (reuseStartTime > 0){
                            long reuseTime = System.currentTimeMillis() - reuseStartTime;
                            UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.visitor.reuse" , reuseTime , (Map)null);
                        }
                    }
                } , 5000);
            }
        });
        // Set right after posting, before the posted work has run.
        isInited = true;
    }

    public static long getLoadTimeValue() {
        return LoadTimeMetric.loadTime;
    }

    public static long setLoadTime(long loadtime) {
        loadTime = loadtime;
        return loadTime;
    }

    public static long getLoadStartTime() {
        return loadStartTime;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static LoadTimeMetric getInstance() {
        return INSTANCE;
    }

    public long getLoadTime() {
        return loadTime;
    }
}
