/*
 * Turns queued event messages into size-limited protobuf packages and sends them over TCP. It also
 * offers helpers for real-time sending and for saving unsent sub-packages back to the database.
 * process() reads the dispatcher's message list, and makeProtobufPackageData bisects index ranges
 * until each merged package fits Constant.PROTOBUF_PACK_MAX_SIZE. Each fitting package is
 * serialized, gzipped and AES-encrypted into a MobData, framed with an 8-byte header and written
 * by TcpConnectUtil. Message ids are acked to the dispatcher after a non-empty TCP reply, or at
 * once for packages marked for deletion. packSubPackMap is scratch state rebuilt by every
 * mergeCommonForSubPackList call and read right after by packageSubPackToPackage, so those two
 * steps must run back to back.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.Producer;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.Constant;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Header;
import com.ctrip.ubt.mobile.common.IState;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.util.AESCipherUtil;
import com.ctrip.ubt.mobile.util.GzipUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.mobile.util.NumberUtil;
import com.ctrip.ubt.mobile.util.SystemUtil;
import com.ctrip.ubt.mobile.util.TcpConnectUtil;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.MobData;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okio.ByteString;

public class SendDataState implements IState {
    private static final String LOG_TAG = "UBTMobileAgent-SendDataState";
    /**
     * Groups merged sub-packages by their Common value; it is cleared and refilled on each merge,
     * so its content reflects only the latest range given to makeProtobufData.
     */
    private Map<Common, Package.SubPack> packSubPackMap = new ConcurrentHashMap<>();

    /**
     * OK means the package fits and can be sent, FAIL means a multi-message range was too large
     * and must be split, and Delete means its ids are acked without sending.
     */
    public enum Flag {
        OK, FAIL, Delete
    }

    /**
     * Result of packing one index range: the message ids it covers, the built package when it
     * fits, and a flag telling process() what to do with those ids.
     */
    public static class UBTPackage {
        private List<Integer> ids = new ArrayList<>();
        private Package ubtPackage = null;
        /**
         * Stays Delete when a single message is over the size limit, so its id is acked and
         * dropped rather than sent.
         */
        private Flag flag = Flag.Delete;

        private UBTPackage() {

        }

        public static List idsOf(UBTPackage packager) {
            return packager.ids;
        }

        public static Flag flagOf(UBTPackage packager) {
            return packager.flag;
        }

        public static Flag setFlag(UBTPackage packager, Flag flag) {
            packager.flag = flag;
            return flag;
        }

        public static Package packageOf(UBTPackage packager) {
            return packager.ubtPackage;
        }

        public static Package setPackage(UBTPackage packager, Package pack) {
            packager.ubtPackage = pack;
            return pack;
        }

        public Flag getFlag() {
            return flag;
        }

        public List<Integer> getIds() {
            return ids;
        }

        public com.ctrip.ubt.protobuf.Package getPackage() {
            return ubtPackage;
        }
    }

    /**
     * 在数据前加上4字节类型和4字节长度（大端）
     */
    private byte[] makeTcpSendData(byte[] data) {
        // Example: a 300-byte body gives 00 00 00 01, then 00 00 01 2C, then the body, for 308
        // bytes in all.
        byte[] contentType = new byte[4];
        byte[] contentlength = new byte[4];

        NumberUtil.encodeBigEndian(0x01, contentType, 0);
        NumberUtil.encodeBigEndian(data.length, contentlength, 0);
        return NumberUtil.byteMerge(NumberUtil.byteMerge(contentType, contentlength), data);
    }


    /**
     * Part order follows the map's iteration order, not the order of the input messages.
     */
    private Package packageSubPackToPackage(Map<Common, Package.SubPack> map) {
        com.ctrip.ubt.protobuf.Package.Builder pageViewBuilder = new com.ctrip.ubt.protobuf.Package.Builder();
        List<Package.SubPack> subPackList = new ArrayList<>();
        for (Common common : map.keySet()) {
            subPackList.add(map.get(common));
        }
        pageViewBuilder.part(subPackList);
        return pageViewBuilder.build();
    }

    /**
     * Returns null if serialization, compression or encryption throws; every caller in this class
     * checks for null before framing the bytes.
     */
    public MobData makeMobData(com.ctrip.ubt.protobuf.Package ubtPack) {
        MobData.Builder mobData = new MobData.Builder();
        MobData.Header.Builder header = new MobData.Header.Builder();
        header.type(2);
        // Math.random() is below 1, so the serial number falls in the range 1 to 1,000,000.
        header.serialno((long) (Math.random() * 1e6) + 1L);
        header.vid(UBTMobileAgent.getInstance().vid);
        header.sendts(System.currentTimeMillis());
        mobData.header(header.build());
        byte[] dataByte;
        try {
            long start_ts = System.currentTimeMillis();
            byte[] globalPb = ubtPack.toByteArray();

            // Data is gzipped first and encrypted second, so a reader must decrypt before
            // decompressing.
            byte[] gzipPb = GzipUtil.gZipCompress(globalPb);
            byte[] postData = AESCipherUtil.encrypt(gzipPb);
            dataByte = postData;

            LogCatUtil.d(LOG_TAG, "makeMobData compress and encipher cost:" + (System.currentTimeMillis() - start_ts));
        } catch (Throwable t) {
            LogCatUtil.e(LOG_TAG, "makeMobData compress or encrypt error!" + SystemUtil.getStackTrace(t));
            return null;
        }
        mobData.data(ByteString.of(dataByte));
        return mobData.build();
    }

    public SendDataState() {

    }


    /**
     * Packs messages low..high inclusive into one package and returns null when low > high. The
     * size check runs on the merged package, so sub-packages sharing a Common carry that header
     * only once.
     */
    public UBTPackage makeProtobufData(List<Message> message, int low, int high) {
        if (low > high) {
            return null;
        }

        UBTPackage packageEnt = new UBTPackage();
        List<Package.SubPack> subPackages = new ArrayList<>();
        for (int id = low; id <= high; ++id) {
            Message ent = message.get(id);
            UBTPackage.idsOf(packageEnt).add(ent.getId());
            subPackages.add(ent.getSubPack());
        }

        mergeCommonForSubPackList(subPackages);
        Package global = packageSubPackToPackage(packSubPackMap);
        // Serializes the whole package just to measure it; the same package object is kept for
        // sending when it fits.
        final int thisSize = global.toByteArray().length;

        if (thisSize > Constant.PROTOBUF_PACK_MAX_SIZE) {
            // A single oversized message cannot be split further, so the flag is left as Delete
            // and its id stays in the list to be acked.
            if (low == high) {
                LogCatUtil.w(LOG_TAG, "The single SubPack is too long, so discard:" + global.toString());
            } else {
                // Ids are cleared so a FAIL result acks nothing; the caller splits the range
                // instead.
                UBTPackage.setFlag(packageEnt, Flag.FAIL);
                UBTPackage.idsOf(packageEnt).clear();
            }
        } else {
            UBTPackage.setFlag(packageEnt, Flag.OK);
            UBTPackage.setPackage(packageEnt, global);
        }

        return packageEnt;
    }

    /**
     * Returns null for a null or empty list, an empty list for low > high, and otherwise the
     * packages covering the range in index order. Example: ten messages that together exceed the
     * limit split into 0..4 and 5..9, and each half splits again only if it still fails.
     */
    public List<UBTPackage> makeProtobufPackageData(List<Message> message, int low, int high) {
        if (message == null || message.isEmpty()) {
            return null;
        }

        List<UBTPackage> ubtPackages = new ArrayList<>();

        // 起始位置超过结束位置则返回空列表
        if (low > high) {
            return ubtPackages;
        }

        UBTPackage packageEnt = makeProtobufData(message, low, high);
        if (packageEnt != null) {
            if (UBTPackage.flagOf(packageEnt) == Flag.FAIL) {
                // Integer midpoint. A two-message range low..low+1 yields two single-message
                // ranges, which end the recursion as OK or Delete.
                int middle = (low + high) / 2;
                List<UBTPackage> left = makeProtobufPackageData(message, low, middle);
                List<UBTPackage> right = makeProtobufPackageData(message, middle + 1, high);
                ubtPackages.addAll(left);
                ubtPackages.addAll(right);

            } else {
                ubtPackages.add(packageEnt);
            }
        }

        return ubtPackages;
    }

    /**
     * Merges sub-packages with equal Common into one SubPack per key. Each input's events are
     * appended after those already merged for that key, and null entries are skipped.
     */
    public void mergeCommonForSubPackList(List<Package.SubPack> subPackList) {
        // Clearing drops the previous call's groups, so the map never mixes ranges.
        packSubPackMap.clear();
        for (int i = 0; i < subPackList.size(); i++) {
            Package.SubPack subPackage = subPackList.get(i);
            if (subPackage == null) {
                continue;
            }
            Package.SubPack listSubPack = packSubPackMap.get(subPackage.common);

            // The first sub-package seen for this Common starts an empty SubPack that carries only
            // the common header.
            if (listSubPack == null) {
                listSubPack = (new Package.SubPack.Builder().common(subPackage.common)).build();
            }

            // Only the first non-empty event list is appended, checked in the order action, trace,
            // monitor, pv, metric, hybrid. A sub-package holding several kinds contributes just
            // that one.
            if (subPackage.action.size() > 0) {
                List<UserAction> actions = new ArrayList<>();
                actions.addAll(listSubPack.action);
                actions.addAll(subPackage.action);
                listSubPack = (new Package.SubPack.Builder(listSubPack)).action(actions).build();
            } else if (subPackage.trace.size() > 0) {
                List<UserTrace> traces = new ArrayList<>();
                traces.addAll(listSubPack.trace);
                traces.addAll(subPackage.trace);
                listSubPack = (new Package.SubPack.Builder(listSubPack)).trace(traces).build();
            } else if (subPackage.monitor.size() > 0) {
                List<Monitor> monitors = new ArrayList<>();
                monitors.addAll(listSubPack.monitor);
                monitors.addAll(subPackage.monitor);
                listSubPack = (new Package.SubPack.Builder(listSubPack)).monitor(monitors).build();
            } else if (subPackage.pv.size() > 0) {
                List<PageView> pageviews = new ArrayList<>();
                pageviews.addAll(listSubPack.pv);
                pageviews.addAll(subPackage.pv);

                listSubPack = (new Package.SubPack.Builder(listSubPack)).pv(pageviews).build();
            } else if (subPackage.metric.size() > 0) {
                List<UserMetric> metrics = new ArrayList<>();
                metrics.addAll(listSubPack.metric);
                metrics.addAll(subPackage.metric);

                listSubPack = (new Package.SubPack.Builder(listSubPack)).metric(metrics).build();
            } else if (subPackage.hybrid.size() > 0) {
                List<Hybrid> hybridList = new ArrayList<>();
                hybridList.addAll(listSubPack.hybrid);
                hybridList.addAll(subPackage.hybrid);

                listSubPack = (new Package.SubPack.Builder(listSubPack)).hybrid(hybridList).build();
            }
            // A sub-package with no events still registers its Common key, which produces an empty
            // part.
            packSubPackMap.put(subPackage.common, listSubPack);
        }
    }

    @Override
    public int process() {
        // When offline, the in-memory message list is dropped and the state returns to queue
        // loading without sending.
        if (!NetworkUtil.isNetworkConnected(DispatcherContext.getInstance().getContext())) {
            LogCatUtil.w("UBTMobileAgent", "Network is not available, so ignore this times send.");
            DispatcherContext.getInstance().cleanMessageList();
            return Constant.Load_Queue;
        }

        // When the dispatcher selects HTTP, the whole send is delegated and its return value
        // becomes the next state.
        if (DispatcherContext.getInstance().switchTcpToHttp()) {
            // HTTP发送
            return new HTTPSendData().httpSendUBTData();
        }

        LogCatUtil.d(LOG_TAG, "TCP start send data");
        List<Message> messageList = DispatcherContext.getInstance().getMessageList();

        // An empty list gives high = -1, but makeProtobufPackageData returns null for an empty
        // list before it looks at the range.
        List<UBTPackage> ubtPackages = makeProtobufPackageData(messageList, 0, messageList.size() - 1);
        if (ubtPackages != null) {
            for (UBTPackage ubtPackage : ubtPackages) {
                // OK packages are acked only after a non-empty reply; a failed send or a null
                // MobData leaves their ids unacked.
                if (UBTPackage.flagOf(ubtPackage) == Flag.OK) {
                    MobData mobData = makeMobData(UBTPackage.packageOf(ubtPackage));
                    byte[] mobDataByteArray = mobData == null ? null : mobData.toByteArray();
                    if (mobDataByteArray != null) {
                        int result = convertResponseCode(sendTCPData(makeTcpSendData(mobDataByteArray)));
                        if (result == 200) {
                            DispatcherContext.getInstance().ack(UBTPackage.idsOf(ubtPackage));
                        }
                    }
                } else {
                    // delete
                    DispatcherContext.getInstance().ack(UBTPackage.idsOf(ubtPackage));
                }
            }
        }

        return Constant.Load_Queue;
    }

    /**
     * Opens a new connection for each send and returns the server's reply bytes, or null when no
     * server could be connected.
     */
    private byte[] sendTCPData(byte[] tcpData) {
        byte[] result = null;
        // TCP发送
        TcpConnectUtil tcpConnectUtil = new TcpConnectUtil();
        if (!tcpConnectUtil.createConnection()) {
            LogCatUtil.e(LOG_TAG, "Can't to connect the TCP server list.");
            // 连接失败
            return result;
        }
        result = tcpConnectUtil.sendTcpReq(tcpData);

        return result;
    }

    /**
     * 转换响应代码
     *
     * @param result 响应内容
     * @return 响应代码
     */
    public int convertResponseCode(byte[] result) {
        // Any non-empty reply counts as success (200) and its content is not inspected; a null or
        // empty reply yields 0.
        if (result == null || result.length < 1) {
            return 0;
        } else {
            return 200;
        }
    }

    /**
     * Stores the given sub-packages under an m_monitor message with priority 1 and no sub-pack of
     * its own, expiring one monitor TTL after now.
     */
    public void realTimeSendFailSaveToDB(Header header, List<Integer> monitorIdArrayList, List<Package.SubPack> currentSubpackList) {
        long sendTimeStamp = System.currentTimeMillis();
        long ttl = DispatcherContext.getInstance().getTTLByType("m_monitor");

        Message newMessage = new Message("m_monitor", "1",
                (short) 99, sendTimeStamp, null);
        newMessage.setExpireTime(sendTimeStamp + ttl);
        // 添加到DB
        Producer.getInstance().addToDB(newMessage, currentSubpackList);
    }

    /**
     * Returns true in every branch. Oversized packages are only logged and dropped, while failed
     * encoding or a failed send puts the sub-packages back on the real-time send queue.
     */
    public boolean realTimeSendProtobufCachedata(Package global, List<Package.SubPack> currentSubpackList) {
        int size = global.toByteArray().length;
        if (size > Constant.PROTOBUF_PACK_MAX_SIZE) {
            LogCatUtil.d(LOG_TAG, "packageProtobuf is too long:" + global.toString());
        } else {
            MobData mobData = makeMobData(global);
            byte[] mobDataByteArray = mobData == null ? null : mobData.toByteArray();
            if (mobDataByteArray != null) {
                byte[] result = sendTCPData(makeTcpSendData(mobDataByteArray));
                if (convertResponseCode(result) != 200) {
                    Producer.getInstance().realTimeSendQueueAdd(currentSubpackList);
                }
            } else {
                Producer.getInstance().realTimeSendQueueAdd(currentSubpackList);
            }
        }

        return true;
    }

    /**
     * 如果发送不成功，返回false
     */
    public boolean realTimeSendSubPackData(Package.SubPack pack) {
        // Wraps one sub-package in its own package. Returns false only when the TCP reply is null
        // or empty; oversized input and a null MobData both return true, so callers do not retry
        // them.
        List<Package.SubPack> subPackList = new ArrayList<>();
        subPackList.add(pack);

        Package global = new com.ctrip.ubt.protobuf.Package.Builder().part(subPackList).build();
        int size = global.toByteArray().length;
        if (size > Constant.PROTOBUF_PACK_MAX_SIZE) {
            LogCatUtil.d(LOG_TAG, "Discard! Due to packageProtobuf is too long:" + global.toString());
            return true;
        }

        MobData mobData = makeMobData(global);
        byte[] mobDataByteArray = mobData == null ? null : mobData.toByteArray();
        if (mobDataByteArray != null) {
            byte[] result = sendTCPData(makeTcpSendData(mobDataByteArray));
            return convertResponseCode(result) == 200;
        }

        return true;
    }

    /**
     * Saves one sub-package as a database message whose table and priority come from its first
     * non-empty event list, checked in the order trace, metric, monitor, pv, action. If none
     * matches, as with a hybrid-only sub-pack, the table name and priority stay null for the TTL
     * lookup and the message.
     */
    public void realTimeSubPackSaveToDB(Package.SubPack pack) {

        long ttl;
        long sendTimeStamp = System.currentTimeMillis();
        String tableName = null;
        String priority = null;
        List<Package.SubPack> subPackList = new ArrayList<>();
        subPackList.add(pack);

        if (pack.trace.size() > 0) {
            tableName = "m_trace";
            priority = "3";
        } else if (pack.metric.size() > 0) {
            tableName = "m_metric";
            priority = "3";
        } else if (pack.monitor.size() > 0) {
            tableName = "m_monitor";
            priority = "1";
        } else if (pack.pv.size() > 0) {
            tableName = "m_pv";
            priority = "2";
        } else if (pack.action.size() > 0) {
            tableName = "m_action";
            priority = "3";
        }

        ttl = DispatcherContext.getInstance().getTTLByType(tableName);
        Message newMessage = new Message(tableName, priority, (short) 99, sendTimeStamp, pack);
        // Expiry is the send time plus the table's TTL; for example, a TTL of 60000 at time T
        // expires at T + 60000.
        newMessage.setExpireTime(sendTimeStamp + ttl);
        Producer.getInstance().addToDB(newMessage, subPackList);
    }

    /**
     * Returns the live map, not a copy, so callers see and can change the grouping from the latest
     * merge.
     */
    public Map<Common, Package.SubPack> getpackSubPackMap() {
        return packSubPackMap;
    }
}
