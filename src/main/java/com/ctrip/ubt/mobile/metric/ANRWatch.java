/*
 * Detects main-thread stalls from a background thread. Each round it posts a runnable to the main
 * looper that increments a counter, then sleeps for a fixed interval; if the counter is unchanged
 * on waking, the main thread was blocked for that whole interval. Consecutive blocked intervals
 * are counted. When the main thread responds again, the total stall time goes to the ANR listener,
 * which by default sends it as a metric tagged with the current page id and the main thread's
 * stack trace. The thread exits when interrupted, calling the interruption listener first.
 */
package com.ctrip.ubt.mobile.metric;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.util.HashMap;
import java.util.Map;

public class ANRWatch extends Thread {

    private static final String tag = "UBTMobileAgent-ANRWatch";

    /**
     * Builds a tag map with the current page id and up to 20 frames of the main thread's stack,
     * then sends the stall time in milliseconds as the metric value.
     */
    private static final ANRListener DEFAULT_ANR_LISTENER = new ANRListener() {

        @Override
        public void onAppNotResponding(int time) {
            Map<String,String> tags = new HashMap<String,String>(4);
            tags.put("pageid", UBTMobileAgent.getInstance().getPageID());
            tags.put("mainStackTrace", fetchMainStackTrace());
            LogCatUtil.d(tag, "time:"+time+";tags:"+tags.toString());
           UBTMobileAgent.getInstance().sendMetric("fx.ubt.mobile.appanr",time,tags);
        }
    };

    private static final InterruptionListener DEFAULT_INTERRUPTION_LISTENER = new InterruptionListener() {
        @Override
        public void onInterrupted(InterruptedException ex) {
            LogCatUtil.d(tag,"InterruptionListener onInterrupted.");
        }
    };

    private final int _timeoutInterval;
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private boolean _ignoreDebugger = false;
    /**
     * Incremented only by _ticker on the main thread and read by the watcher thread; volatile so
     * the watcher sees each increment.
     */
    private volatile int _tick = 0;

    private ANRListener _anrListener = DEFAULT_ANR_LISTENER;
    private InterruptionListener _interruptionListener = DEFAULT_INTERRUPTION_LISTENER;

    private final Runnable _ticker = new Runnable() {
        @Override
        public void run() {
            // The modulo wraps the counter instead of overflowing: from 2147483646 the next value
            // is 0, so it never goes negative.
            _tick = (_tick + 1) % Integer.MAX_VALUE;
        }
    };

    public ANRWatch() {
        this(DEFAULT_ANR_TIMEOUT);
    }


    /**
     * Reads the main looper's thread stack from whichever thread calls it, normally the watcher
     * thread.
     */
    private static String getMainStackTrace() {
        return stackTraceToString(Looper.getMainLooper().getThread().getStackTrace());
    }

    /**
     * Formats at most the first 20 frames, each as one "\tat frame" line. A null or empty array
     * yields an empty string.
     */
    private static String stackTraceToString(StackTraceElement[] trace) {
        StringBuilder traceString = new StringBuilder();

        if (trace != null && trace.length > 0) {
            int traceMax;

            if (trace.length < 20) {
                traceMax = trace.length;
            } else {
                traceMax = 20;
            }

            for (int index = 0; index < traceMax; index++) {
                traceString.append("\tat ");
                traceString.append(trace[index].toString());
                traceString.append("\n");
            }

        }
        return traceString.toString();
    }

    @Override
    public void run() {
        // lastTick counts consecutive intervals in which _ticker never ran. lastIgnored holds the
        // tick value whose stall was already logged as ignored, so the debugger message prints
        // once per stall.
        int lastTick = 0;
        int lastIgnored = -1;

        while (!isInterrupted()) {
            // The snapshot is taken before posting, so any run of _ticker during the sleep changes
            // _tick and marks the interval as responsive.
            int currentTick = _tick;
            _uiHandler.post(_ticker);

            try {
                Thread.sleep(_timeoutInterval);
            } catch (InterruptedException e) {
                _interruptionListener.onInterrupted(e);
                break;
            }

            // If the main thread has not handled _ticker, it is blocked. ANR.
            if (_tick == currentTick) {
                // With a debugger attached, breakpoint pauses look like stalls. Unless
                // setIgnoreDebugger(true) was called, the count is reset and nothing is reported.
                if (!_ignoreDebugger && Debug.isDebuggerConnected()) {
                    if (_tick != lastIgnored) {
                        LogCatUtil.d(tag,"An ANR was detected but ignored because the debugger is connected。");
                    }
                    lastIgnored = _tick;
                    lastTick = 0;
                    continue;
                }

                lastTick++;
            } else {
                // A stall is reported only once the main thread responds again. With the 2000 ms
                // default, three stalled intervals followed by a responsive one give
                // onAppNotResponding(6000). A stall still in progress at interruption is never
                // reported.
                if (lastTick != 0){
                    LogCatUtil.d(tag, "anr time:"+_timeoutInterval*lastTick);
                    _anrListener.onAppNotResponding(lastTick*_timeoutInterval);
                }
                lastTick = 0;
            }
        }
    }

    /**
     * Passing null restores the default metric-sending listener. Returns this so calls can be
     * chained.
     */
    public ANRWatch setANRListener(ANRListener listener) {
        if (listener == null) {
            _anrListener = DEFAULT_ANR_LISTENER;
        } else {
            _anrListener = listener;
        }
        return this;
    }


    /**
     * Passing null restores the default, which only logs.
     */
    public ANRWatch setInterruptionListener(InterruptionListener listener) {
        if (listener == null) {
            _interruptionListener = DEFAULT_INTERRUPTION_LISTENER;
        } else {
            _interruptionListener = listener;
        }
        return this;
    }

    public ANRWatch(int timeoutInterval) {

        _timeoutInterval = timeoutInterval;
    }


    public static interface ANRListener {

        public void onAppNotResponding(int time);

    }

    public static interface InterruptionListener {

        public void onInterrupted(InterruptedException exception);

    }

    public static String fetchMainStackTrace(){
        return getMainStackTrace();
    }

    /**
     * Static access to a watch's counter from outside the class; setTick returns the value it
     * stored.
     */
    public static int getTick(ANRWatch watch) {
        return watch._tick;
    }

    public static int setTick(ANRWatch watch, int tick) {
        watch._tick = tick;
        return tick;
    }

    public ANRWatch setIgnoreDebugger(boolean ignore) {
        _ignoreDebugger = ignore;
        return ANRWatch.this;
    }

    /**
     * Default sleep interval in milliseconds, used by the no-argument constructor.
     */
    private static final int DEFAULT_ANR_TIMEOUT = 2000;

}
