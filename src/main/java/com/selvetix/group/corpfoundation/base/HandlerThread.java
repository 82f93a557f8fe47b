/*
 * A Thread that runs an Android Looper, plus a name-keyed static pool so callers share one live
 * thread per name. Looper(name) returns the pooled thread if it is alive, otherwise starts a new
 * one and stores it; getLooper blocks until run has published the looper, and quit removes the
 * thread from the pool so the next request for that name starts a fresh thread.
 */
package com.selvetix.group.corpfoundation.base;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class HandlerThread extends Thread {
    private Looper mLooper;
    public static String UPLOAD_LOOPER = "upload";


    /**
     * Must be declared above the static block, which calls Looper and would otherwise find the map
     * still null.
     */
    private static HashMap<String, HandlerThread> threadPool = new HashMap<>();

    static {
        threadPool.put(UPLOAD_LOOPER, Looper(UPLOAD_LOOPER));
    }

    private HandlerThread(String name) {
        super(name);
        start();
    }

    public static HandlerThread Looper(String looperName) {
        if (looperName == null || looperName.length() == 0) return null;
        HandlerThread looper = threadPool.get(looperName);
        if (looper != null && looper.isAlive()) {
            return looper;
        } else {
            looper = new HandlerThread(looperName);
        }
        threadPool.put(looperName, looper);
        return looper;
    }

    public Looper getLooper() {
        if (!isAlive()) {
            return null;
        }
        if (this.mLooper != null) {
            return this.mLooper;
        }
        synchronized (this) {
            // Waits for run() to set mLooper and call notifyAll; the isAlive check ends the wait
            // if the thread has already finished.
            while (isAlive() && this.mLooper == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.mLooper;
    }

    private Handler handler;

    public Handler loopHandler() {
        if (handler == null) handler = new Handler(getLooper());
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            mLooper = Looper.myLooper();
            notifyAll();
        }
        Looper.loop();
    }

    public void quit() {
        if (mLooper != null) {
            mLooper.quit();
            handler = null;
            threadPool.remove(getName());
        }
    }

    @TargetApi(18)
    public void quitSafeLy() {
        if (mLooper != null) {
            mLooper.quitSafely();
            handler = null;
            threadPool.remove(getName());
        }
    }
}
