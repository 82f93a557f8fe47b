/*
 * Runs a daemon timer, started at most once, that trims the on-disk message store as its file size
 * nears the configured limit. After a 5-second delay the task runs every 10 seconds and compares
 * QueueStorageService's DB size in kilobytes with LOCALQUEUE_MAXSIZE, which defaults to 5 * 1024.
 * At or over the limit it removes with argument 10; otherwise it may remove with argument 5 and
 * purge timed-out entries. A single instance is held by an enum constant.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class QueueCleanService {
    private static final String LOG_TAG = "UBTMobileAgent-QueueCleanService";

    public class SpaceCleanTask extends TimerTask {
        private SpaceCleanTask() {}

        private void removeMsg() {
            if (isStorageFull()) {
                QueueStorageService.getInstance().removeIfLackSpace((short) 10);
            } else {
                // The two threshold checks are independent, so when both are met the space removal
                // runs first and then the timeout purge.
                if (isStorageUsageAtLeast(0.85d)) {
                    QueueStorageService.getInstance().removeIfLackSpace((short) 5);
                }

                if (isStorageUsageAtLeast(0.75d)) {
                    QueueStorageService.getInstance().removeIfTimeout(System.currentTimeMillis());
                }
            }
        }

        @Override
        public void run() {
            try {
                if (isStarted()) {
                    removeMsg();
                }
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            }
        }

        public boolean isStorageFull() {
            return QueueStorageService.getInstance().getDBFileKBytes() >= getDBSpaceMaxSize();
        }

        public boolean isStorageUsageAtLeast(double rate) {
            // Divides the DB size in kilobytes by the configured limit and compares the result
            // with rate.
            return QueueStorageService.getInstance().getDBFileKBytes() / getDBSpaceMaxSize() >= rate;
        }

    }
    
    private Timer         cleanTimer = new Timer("SpaceClean-Timer", true);
    
    private static long   delay      = 5000;
    private static long   period     = 10000;

    private static AtomicBoolean started = new AtomicBoolean(false);

    private static final int MAX_KSIZE = 5 * 1024;
    /**
     * Falls back to MAX_KSIZE when the config lookup throws.
     */
    private int getDBSpaceMaxSize() {
        try {
            return DispatcherContext.getInstance().getConfigInt("LOCALQUEUE_MAXSIZE", MAX_KSIZE);
        } catch(Exception e) {
            LogCatUtil.e(LOG_TAG, "DB_STORAGE_MAX_SIZE config info cannot got.");
        }

        return MAX_KSIZE;
    }

    public void start() {
        // compareAndSet makes repeated start calls schedule the task only once; started is static,
        // so every instance shares it.
        if (started.compareAndSet(false, true)) {
            cleanTimer.schedule(new SpaceCleanTask(), delay, period);
        }
    }

    public boolean isStarted() {
        return started.get();
    }


    private QueueCleanService() {}

    public static QueueCleanService getInstance() {
        return InstanceEnum.CleanService.instance;
    }

    public enum InstanceEnum {
        CleanService(new QueueCleanService());

        private QueueCleanService instance;

        InstanceEnum(QueueCleanService instance) {
            this.instance = instance;
        }
    }
}
