/*
 * Holds outgoing messages in a bounded in-memory queue kept as a single instance, sized from the
 * LOCALQUEUE_MAXMESSAGES setting when it is created. offer enqueues one message. When the queue
 * has reached the configured limit, it first drains it, stamps the drained messages through
 * FillSequenceSid and saves them with QueueStorageService. offerToDB saves a list straight to
 * storage, and dump lets consumers drain messages out.
 */
package com.ctrip.ubt.mobile.queue;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.FillSequenceSid;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.service.QueueStorageService;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 实时 写入消息的本地Queue
 *
 */
public class LocalQueue {
    private static final String LOG_TAG = "UBTMobileAgent-" + LocalQueue.class.getSimpleName();

    private static final int MAX_CAPACITY = 300; // default queue max capacity when no config value is available
    public static final int MIN_PRIORITY = 1;
    public static final int MAX_PRIORITY = 10;
    private LinkedBlockingQueue<Message> queue;

    public enum InstanceEnum {
        /**
         * The enum constant builds the instance when the enum class is first used, which reads the
         * capacity config at that moment.
         */
        LocalQueue(new LocalQueue()),;

        private LocalQueue instance;

        InstanceEnum(LocalQueue db) {
            this.instance = db;
        }
    }

    public static LocalQueue getInstance() {
        return InstanceEnum.LocalQueue.instance;
    }

    public int remainingCapacity() {
        return queue.remainingCapacity();
    }

    public int size() {
        return queue.size();
    }

    /**
     * Raises a priority below MIN_PRIORITY to it, so 0 becomes 1, while 5 stays 5.
     */
    private void adjustMsgPriority(Message message) {
        short priority = message.getPriority() >= MIN_PRIORITY ?
                message.getPriority() : MIN_PRIORITY;
        message.setPriority(priority);
    }

    public boolean offer(Message message) {
        adjustMsgPriority(message);
        // With a limit of 300 and 300 queued, up to 300 messages are drained and saved, leaving
        // room for the new one.
        if (queue.size() >= getQueueMaxMsgs()) {
            LogCatUtil.i(LOG_TAG, "localQueue overflow,then save to db.");
            List<Message> list = new ArrayList<Message>(getQueueMaxMsgs());
            dump(list, getQueueMaxMsgs());
            if (list.size() > 0) {
                List<Message> savingMsgs = FillSequenceSid.fillSeqAndSid(list);
                QueueStorageService.getInstance().save(savingMsgs);
            }
        }

        // Returns false without queueing when the limit is still reached. The capacity fixed in
        // the constructor also bounds queue.offer if the config value has since grown.
        return  queue.size() < getQueueMaxMsgs() && queue.offer(message);

    }

    /**
     * Reads the config on every call, so the limit used by offer can differ from the capacity set
     * at construction.
     */
    public int getQueueMaxMsgs() {
        try {
            int maxSize = DispatcherContext.getInstance().getConfigInt("LOCALQUEUE_MAXMESSAGES",
                    MAX_CAPACITY);
            return maxSize;
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "QUEUE_MAX_MESSAGES config info cannot got.");
        }
        return MAX_CAPACITY;
    }

    /**
     * Skips FillSequenceSid. Returns false and saves nothing for a null or empty list.
     */
    public boolean offerToDB(List<Message> messageList) {
        if (messageList != null && !messageList.isEmpty()) {
            for (Message msg : messageList) {
                adjustMsgPriority(msg);
            }
            QueueStorageService.getInstance().save(messageList);
            return true;
        }
        return false;
    }

    public void dump(List<Message> dataList, int count) {
        queue.drainTo(dataList, count);
    }

    public void dump(List<Message> dataList) {
        queue.drainTo(dataList);
    }

    /**
     * The capacity is read once here and does not change afterwards.
     */
    private LocalQueue() {
        int maxMessages = getQueueMaxMsgs();
        queue = new LinkedBlockingQueue<Message>(maxMessages);
    }
}
