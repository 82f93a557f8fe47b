/*
 * Copies messages from the in-memory LocalQueue into persistent storage on a daemon timer. After a
 * 4-second delay the task runs every 100 ms: it clears its buffer, lets LocalQueue dump into it,
 * and when anything was dumped it fills sequence numbers and sid through FillSequenceSid before
 * saving through QueueStorageService. start schedules the task at most once, using a static flag.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.common.FillSequenceSid;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.queue.LocalQueue;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class QueueDumpService {
    private static final String LOG_TAG = "UBTMobileAgent-QueueDumpService";

    public class QueueDumpTask extends TimerTask {

        /**
         * Sized to the queue's maximum message count and reused across runs; after it is
         * reassigned to FillSequenceSid's result, later runs clear and refill that returned list.
         */
        private List<Message> queueMsgs = new ArrayList<Message>(LocalQueue.getInstance().getQueueMaxMsgs());

        private QueueDumpTask() {}

        @Override
        public void run() {
            try {
                if (isStarted()) {
                    queueMsgs.clear();
                    LocalQueue.getInstance().dump(queueMsgs);
                    if (queueMsgs.size() >= 1 ) {
                        queueMsgs = FillSequenceSid.fillSeqAndSid(queueMsgs);
                        QueueStorageService.getInstance().save(queueMsgs);
                    }
                }
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    private Timer         dumpTimer = new Timer("QueueDump-Timer", true);
    private static long   delay     = 4000;
    private static long   period    = 100;
    private static AtomicBoolean started = new AtomicBoolean(false);

    private QueueDumpService() {}

    private void stop() {
        if (dumpTimer != null) {
            dumpTimer.cancel();
        }

        started.set(false);
    }

    public void start() {
        // compareAndSet lets only the first start call schedule the task, even when several
        // threads call start at once.
        if (started.compareAndSet(false, true)) {
            dumpTimer.schedule(new QueueDumpTask(), delay, period);
        }
    }

    public boolean isStarted() {
        return started.get();
    }

    public static QueueDumpService getInstance() {
        return InstanceEnum.QueueDump.instance;
    }

    public enum InstanceEnum {
        QueueDump(new QueueDumpService());

        private QueueDumpService instance;

        InstanceEnum(QueueDumpService instance) {
            this.instance = instance;
        }
    }
}
