/*
 * Buffers protobuf SubPack items for real-time sending in a bounded queue kept as a single
 * instance, whose capacity comes from the REALTIME_QUEUE_SIZE setting at creation. put hands the
 * whole backlog to Producer.realTimeSendQueueAdd when the queue is at its limit, then adds the new
 * item. take and takeAllSubPackData block until an item arrives; takeAllSubPackData returns that
 * item together with whatever else is queued.
 */
package com.ctrip.ubt.mobile.queue;

import com.ctrip.ubt.mobile.Producer;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RealTimeSendQueueProtobuf {
    private static final String LOG_TAG = "UBTMobileAgent-" + RealTimeSendQueueProtobuf.class.getSimpleName();

    private static final int MAX_CAPACITY = 200; // default queue max capacity when no config value is available
    /**
     * getQueueMaxSize runs during field initialization, so the capacity is fixed when the single
     * instance is created.
     */
    private BlockingQueue<com.ctrip.ubt.protobuf.Package.SubPack> realTimeQueueProtobuf = new LinkedBlockingQueue<SubPack>(getQueueMaxSize());

    public enum InstanceEnum {
        RealTimeSendQueueProtobuf(new RealTimeSendQueueProtobuf()),
        ;

        private RealTimeSendQueueProtobuf instance;

        InstanceEnum(RealTimeSendQueueProtobuf rq) {
            this.instance = rq;
        }
    }

    public static RealTimeSendQueueProtobuf getInstance() {
        return InstanceEnum.RealTimeSendQueueProtobuf.instance;
    }

    public int remainingCapacity() {
        return realTimeQueueProtobuf.remainingCapacity();
    }

    public int size() {
        return realTimeQueueProtobuf.size();
    }

    public int getQueueMaxSize() {
        try {
            int maxSize = DispatcherContext.getInstance().getConfigInt("REALTIME_QUEUE_SIZE",
                    MAX_CAPACITY);
            return maxSize;
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "REALTIME_QUEUE_SIZE config info cannot got.");
        }
        return MAX_CAPACITY;
    }

    public void put(com.ctrip.ubt.protobuf.Package.SubPack subPack) {
        // With a limit of 200 and 200 queued, up to 200 items are drained and passed on before the
        // new one is added.
        if (realTimeQueueProtobuf.size() >= getQueueMaxSize()) {
            LogCatUtil.i(LOG_TAG, "realTimeQueueProtobuf overflow, then save to db.");
            List<SubPack> plist = new ArrayList<SubPack>(getQueueMaxSize());
            dump(plist, getQueueMaxSize());
            Producer.getInstance().realTimeSendQueueAdd(plist);
        }
        try {
            // Blocks if another thread filled the queue in the meantime; if interrupted, the item
            // is not queued.
            realTimeQueueProtobuf.put(subPack);
        } catch (InterruptedException e) {
            LogCatUtil.e(LOG_TAG, "realTimeQueueProtobuf put subpack exception.");
        }
    }

    public com.ctrip.ubt.protobuf.Package.SubPack take() {
        // An empty SubPack is the fallback, so an interrupted wait returns it instead of null.
        com.ctrip.ubt.protobuf.Package.SubPack subPack = new SubPack.Builder().build();
        try {
            subPack = realTimeQueueProtobuf.take();
        } catch (InterruptedException e) {
            LogCatUtil.e(LOG_TAG, "realTimeQueueProtobuf take subpack exception.");
        }

        return subPack;
    }

    public void dump(List<com.ctrip.ubt.protobuf.Package.SubPack> dataList, int count) {
        realTimeQueueProtobuf.drainTo(dataList, count);
    }

    /**
     * Blocks for one item, then drains at most the limit minus one more, so a batch holds at most
     * the limit: 1 plus up to 199 for a limit of 200. Returns null if interrupted while waiting,
     * so callers must check for null.
     */
    public List<com.ctrip.ubt.protobuf.Package.SubPack> takeAllSubPackData() {
        List<SubPack> plist = new ArrayList<SubPack>(getQueueMaxSize());
        try {
            plist.add(realTimeQueueProtobuf.take());
        } catch (InterruptedException e) {
            LogCatUtil.e(LOG_TAG, "realTimeQueueProtobuf takeAllSubPackData exception.");
            return null;
        }
        realTimeQueueProtobuf.drainTo(plist, getQueueMaxSize() - 1);
        return plist;
    }

    private RealTimeSendQueueProtobuf() {}
}
