/*
 * Schedules Runnables onto background looper threads from HandlerThread or onto the UI handler
 * from CorpContextHolder. httpPost spreads work over four loopers created at class load;
 * manifestRequest and runLogQueue each reuse one named looper, so their tasks run one at a time;
 * runBackGround uses a looper it quits after the task. Each wrapper catches the task's exceptions
 * so they do not reach the looper.
 */
package com.selvetix.group.corpfoundation.base;

import android.os.Handler;

import java.util.ArrayList;

/**
 * 专门用来做请求发送和耗时操作。 注意：在使用请求的时候，尽量避免交互耗时。
 */
public class CorpTaskDispatcher {
    private final static int poolSize = 4;
    private final static String looperName = "http_looper";
    /**
     * Filled by the static block; indexes 0 to 2 take round-robin work and index 3 takes 'still'
     * work, so poolSize must stay at least 4 for get(3) to exist.
     */
    private final static ArrayList<Handler> dispatcher = new ArrayList<>();

    static {
        for (int i = 0; i < poolSize; i++) {
            dispatcher.add(HandlerThread.Looper(looperName + "_" + i).loopHandler());
        }
    }

    private static int currentPoint = 0;

    public static void httpPost(final Runnable runnable) {
        httpPost(runnable, false, 0);
    }

    public static void httpPost(final Runnable runnable, boolean still) {
        httpPost(runnable, still, 0);
    }

    public static void httpPost(final Runnable runnable, long delay) {
        httpPost(runnable, false, delay);
    }

    /**
     * Synchronized so reading and advancing currentPoint happen together. Example: with
     * currentPoint 2, a normal task goes to looper 2 and currentPoint becomes 3 % 3 = 0; a still
     * task goes to looper 3 and leaves it at 2.
     */
    public static synchronized void httpPost(final Runnable runnable, boolean still, long delay) {
        if (runnable == null) return;
        final int temp = currentPoint;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                }
            }
        };
        dispatcher.get(still ? 3 : temp).postDelayed(task, delay);
        // the last looper is reserved for "still" requests, the others are used round-robin
        if (!still) currentPoint = (++currentPoint) % (poolSize - 1);
    }

    public static void manifestRequest(final Runnable task) {
        if (task == null) return;
        HandlerThread.Looper("manifest").loopHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {

                }
            }
        });
    }

    public static void runLogQueue(final Runnable task) {
        runLogQueue(task, 0);
    }

    /**
     * A null task is not rejected here; its NullPointerException is raised and caught inside the
     * posted runnable.
     */
    public static void runLogQueue(final Runnable task, long delay) {
        HandlerThread.Looper("queue_log").loopHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {

                }
            }
        }, delay);
    }

    public static void runBackGround(final Runnable runnable) {
        runBackGround(runnable, 0);
    }

    /**
     * The suffix is 0 to 99, so an alive pooled thread with the same name may be reused; the
     * finally block quits that looper once this task ends.
     */
    public static void runBackGround(final Runnable runnable, long delay) {
        if (runnable == null) return;
        final HandlerThread thread = HandlerThread.Looper("temp" + ((int) (Math.random() * 100)));
        Handler handler = thread.loopHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    thread.quit();
                }
            }
        }, delay);
    }

    public static void runOnUIThread(final Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * Requires CorpContextHolder.initMainHandler to have run; before that getUIHandler returns
     * null.
     */
    public static void runOnUIThread(final Runnable runnable, long delay) {
        if (runnable == null) return;
        CorpContextHolder.getUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }
}
