/*
 * Drains the real-time protobuf queue in an endless loop and sends each batch by one of two paths.
 * On the HTTP path it converts the batch to UBT monitor data; otherwise it sends one Package whose
 * SubPacks group monitors by their Common. The cache and the batch list are fields that are reused
 * on every iteration. Any throwable is logged, ends the loop, and run returns.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.ProtobufToUBTData;
import com.ctrip.ubt.mobile.queue.RealTimeSendQueueProtobuf;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RealTimeSendService implements Runnable {

    private Map<Common, List<Monitor>> realTimeSendCache;
    private final static String LOG_TAG = "UBTMobileAgent-RealTimeSendService";
    private List<SubPack> willSendQueue;

    public RealTimeSendService() {

        realTimeSendCache = new ConcurrentHashMap<Common, List<Monitor>>();
        // Presized to the queue's maximum size; the first loop pass replaces this list with the
        // one that was taken.
        willSendQueue = new ArrayList<Package.SubPack>(RealTimeSendQueueProtobuf.getInstance().getQueueMaxSize());
    }

    /**
     * Builds one SubPack per Common key. The order of the parts follows the map's iteration order,
     * which is not insertion order.
     */
    public Package packageData(Map<Common, List<Monitor>> realTimeSendCache) {

        Package.Builder pkgBuilder = new Package.Builder();
        List<SubPack> subPackList = new ArrayList<Package.SubPack>();
        for (Common common : realTimeSendCache.keySet()) {
            List<Monitor> monitors = realTimeSendCache.get(common);

            SubPack.Builder packBuilder = new Package.SubPack.Builder();
            packBuilder.common(common);
            packBuilder.monitor(monitors);
            subPackList.add(packBuilder.build());
        }
        pkgBuilder.part(subPackList);
        return pkgBuilder.build();
    }

    /***
     * 按common合并monitor到缓存
     */
    public void packageSubPackData(List<SubPack> willSendDatas) {
        // The cache is rebuilt for each batch and merges by Common equality. For example, SubPacks
        // with commons A, B and A carrying 2, 1 and 3 monitors give A with 5 monitors and B with
        // 1.
        realTimeSendCache.clear();
        for (int i = 0; i < willSendDatas.size(); i++) {
            SubPack subPack = willSendDatas.get(i);
            List<Monitor> cacheMonitors = realTimeSendCache.get(subPack.common);
            if (cacheMonitors == null) {
                cacheMonitors = new ArrayList<Monitor>();
                realTimeSendCache.put(subPack.common, cacheMonitors);
            }

            cacheMonitors.addAll(subPack.monitor);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {

                // Empties the previous batch's list before the reference is replaced with the
                // newly taken list.
                willSendQueue.clear();
                willSendQueue = RealTimeSendQueueProtobuf.getInstance().takeAllSubPackData();
                // An empty take restarts the loop without sending anything.
                if (willSendQueue.isEmpty()) {
                    continue;
                }

                // The HTTP path skips the grouping and does not use the cache.
                if (DispatcherContext.getInstance().switchTcpToHttp()) {
                    new HTTPSendData().realTimeSendCacheData(ProtobufToUBTData.monitorSubPackListToUBTMonitorCache(willSendQueue), willSendQueue);
                    continue;
                }

                packageSubPackData(willSendQueue);
                new SendDataState().realTimeSendProtobufCachedata(packageData(realTimeSendCache), willSendQueue);
            }

        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
    }
}
