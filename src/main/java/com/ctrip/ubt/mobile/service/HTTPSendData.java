/*
 * Turns buffered tracking messages into JSON batches, encrypts and compresses each batch, and
 * uploads it as a query string to a dispatch endpoint. httpSendUBTData groups the messages
 * DispatcherContext holds by header through messageListToUBTCache. makePackageData then halves
 * each group until every batch's JSON fits under Constant.PACK_MAX_SIZE, with makeData building
 * each candidate batch. sendData does the upload and tries once more on codes that
 * needRetryToSendData flags. The queued path acks message IDs back to DispatcherContext, while the
 * real-time paths report the outcome to the caller or re-queue through Producer.
 */
package com.ctrip.ubt.mobile.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ctrip.ubt.mobile.Producer;
import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.common.Body;
import com.ctrip.ubt.mobile.common.Constant;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Header;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.ProtobufToUBTData;
import com.ctrip.ubt.mobile.common.UBTData;
import com.ctrip.ubt.mobile.util.AESCipherUtil;
import com.ctrip.ubt.mobile.util.DebugUtil;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LZ77Util;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.SystemUtil;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPSendData {
    private static final String LOG_TAG = "UBTMobileAgent-HTTPSendData";

    /**
     * Result of building a batch: OK means it may be sent and FAIL means its range must be split
     * further; Delete is only the initial value, since makeData always overwrites it with OK or
     * FAIL.
     */
    public enum Flag
    {
        OK, FAIL, Delete
    }

    /**
     * One batch: its serialized JSON, the IDs of the messages it covers (used for acking), its
     * build flag and whether it goes out with the hybrid parameter. The static accessors and the
     * instance getters read the same fields; each static setter returns the value it stored.
     */
    public static class UBTPackage
    {
        private UBTPackage(){}

        /**
         * Filled in cache order by makeData and cleared when the batch is flagged FAIL, so a batch
         * that must be split carries no IDs.
         */
        private List<Integer> ids = new ArrayList<Integer>();
        private String json = null;
        private Flag flag = Flag.Delete;
        private boolean isHybrid = false;

        public static boolean isHybrid(UBTPackage p)
        {
            return p.isHybrid;
        }
        public static boolean setHybrid(UBTPackage p, boolean var)
        {
            p.isHybrid = var;
            return var;
        }

        public static String getJson(UBTPackage p)
        {
            return p.json;
        }
        public static String setJson(UBTPackage p, String var)
        {
            p.json = var;
            return var;
        }

        public static Flag getFlag(UBTPackage p)
        {
            return p.flag;
        }
        public static Flag setFlag(UBTPackage p, Flag var)
        {
            p.flag = var;
            return var;
        }

        public static List getIds(UBTPackage p)
        {
            return p.ids;
        }

        public List<Integer> getIds() {
            return ids;
        }

        public Flag getFlag() {
            return flag;
        }

        public boolean getIsHybrid() {
            return isHybrid;
        }

        public String getJson() {
            return json;
        }
    }

    /**
     * Recursively halves the inclusive range until each piece's JSON fits, rebuilding the JSON for
     * every sub-range. Example: bodies 0..9 too large split into 0..4 and 5..9, then 0..4 may
     * split into 0..2 and 3..4, and so on. Only OK packages are collected, in index order, and a
     * single oversized body still comes back OK from makeData.
     */
    private List<UBTPackage> makePackageData(Header header, List<Body> cache, int start, int end){
        List<UBTPackage> packageList = new ArrayList<UBTPackage>();
        // Reached when a header's list is empty, because callers pass end = size - 1 = -1, giving
        // an empty list.
        if(start > end){
            return packageList;
        }
        UBTPackage p = makeData(header, cache,start,end);
        if(p != null){
            if(UBTPackage.getFlag(p)== Flag.FAIL){
                int mid =(start+end)/2;
                List<UBTPackage> leftlist = makePackageData(header, cache,start,mid);
                List<UBTPackage> rightlist = makePackageData(header, cache,mid+1,end);
                packageList.addAll(leftlist);
                packageList.addAll(rightlist);
            }else if(UBTPackage.getFlag(p)== Flag.OK){
                packageList.add(p);
            }
        }
        return packageList;
    }

    /**
     * Builds one batch for cache indices start..end inclusive and returns null for an empty range.
     * Hybrid headers serialize a flat array of each body's single data element; other headers
     * serialize [[type, version], common, [data, data, ...]].
     */
    public UBTPackage makeData(Header header, List<Body> cache, int start, int end){
        if(start > end){
            return null;
        }
        UBTPackage p = new UBTPackage();

        List<Object> dest = new ArrayList<Object>();

        if ("m_hybrid".equals(header.getType())) {
            for (int i = start; i <= end; i++) {
                Body b = cache.get(i);
                List<Object> data = b.getData();
                // A hybrid body whose data list does not hold exactly one element adds nothing to
                // the JSON, but its ID is still recorded, so it is acked along with the batch.
                if (data.size() == 1) {
                    dest.add(data.get(0)); // 数组变量
                }
                UBTPackage.getIds(p).add(b.getID());
            }

            UBTPackage.setJson(p, JSON.toJSONString(dest));
            UBTPackage.setHybrid(p, true);
        } else {
            List<Object> headList=new ArrayList<Object>();
            dest.add(headList);

            headList.add(header.getType());     // 添加数组
            headList.add(header.getVersion());
            dest.add(header.getCommon());

            List<Object> dataList=new ArrayList<Object>();
            dest.add(dataList);

            for (int i = start; i <= end; i++) {
                Body b = cache.get(i);
                dataList.add(b.getData());  // 添加数组
                UBTPackage.getIds(p).add(b.getID());
            }
            UBTPackage.setJson(p, JSON.toJSONString(dest));
        }

        // 单个包的json长度大于了最大消息体长度，并且是从最后一层递归出来的
        if(UBTPackage.getJson(p).length() > Constant.PACK_MAX_SIZE.intValue()){
            // A single body cannot be split any further, so it is marked OK and sent despite the
            // size; a wider range is marked FAIL with its IDs dropped so makePackageData splits
            // it.
            if(start == end){
                UBTPackage.setFlag(p, Flag.OK);
                LogCatUtil.w(LOG_TAG, "pkg is too long:" + UBTPackage.getJson(p));
            }else{
                UBTPackage.setFlag(p, Flag.FAIL);
                UBTPackage.getIds(p).clear();
            }
        }else{
            UBTPackage.setFlag(p, Flag.OK);
        }
        return p;
    }

    /**
     * Groups messages under the Header of their converted UBTData, keeping message order within
     * each group and stamping each body with the message ID. Returns null for null or empty input.
     * A type outside the six handled ones yields no UBTData and is skipped, and an exception while
     * converting skips only that message.
     */
    private Map<Header, List<Body>> messageListToUBTCache(List<Message> list){
        if(list == null || list.isEmpty()){
            return null;
        }
        Map<Header, List<Body>> cache = new ConcurrentHashMap<Header, List<Body>>();
        try {
            for(Message m : list){
                try {
                    UBTData u = null;
                    String messageType = m.getType();
                    // A null type makes equals throw here, which the inner catch logs before
                    // moving on to the next message.
                    if(messageType.equals("m_pv")){
                        u = ProtobufToUBTData.makePV(m);
                    }else if(messageType.equals("m_metric")){
                        u = ProtobufToUBTData.makeMetric(m);
                    }else if(messageType.equals("m_monitor")){
                        u = ProtobufToUBTData.makeMonitor(m);
                    }else if(messageType.equals("m_action")){
                        u = ProtobufToUBTData.makeAction(m);
                    }else if(messageType.equals("m_trace")){
                        u = ProtobufToUBTData.makeTrace(m);
                    }else if(messageType.equals("m_hybrid")){
                        u = ProtobufToUBTData.makeHybrid(m);
                    }
                    if(u!=null){
                        u.setID(m.getId());
                        List<Body> bodies=cache.get(u.getHeader());
                        if(bodies == null){
                            bodies=new ArrayList<Body>();
                            cache.put(u.getHeader(), bodies);
                        }
                        bodies.add(u.getBody());
                    }
                } catch (Exception e) {
                    LogCatUtil.e(LOG_TAG, "messageListToUBTCache exception:" + SystemUtil.getStackTrace(e));
                }
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "messageListToUBTCache exception:" + SystemUtil.getStackTrace(e));
        }
        return cache;
    }

    /**
     * Returns false only when no endpoint is configured. Otherwise it returns true whatever the
     * send results. A 414 response drops the data. Any other non-2xx response re-queues the whole
     * subPackList through Producer, once per call. Packages that fail encryption or
     * compression, or compress to null, are skipped and not re-queued.
     */
    public boolean realTimeSendCacheData(Map<Header, List<Body>> cache, List<SubPack> subPackList){
        LogCatUtil.d(LOG_TAG, "RealTime Send Cache Data");
        String url = getEndPoint();

        if (TextUtils.isEmpty(url)) return false;
        boolean needRequeue = false;

        for(Entry<Header, List<Body>> entry: cache.entrySet()){
            Header header = entry.getKey();
            List<Body> list=entry.getValue();
            long start = System.currentTimeMillis();
            // An empty body list gives end = -1, which makePackageData turns into no packages.
            List<UBTPackage> packageList = makePackageData(header, list,0,list.size()-1);
            LogCatUtil.d(LOG_TAG, "RealTimeSendCacheData json cost:"+(System.currentTimeMillis()-start));
            for(UBTPackage p:packageList)
                if(UBTPackage.getFlag(p) == Flag.OK){//only success package can be send
                    String encodeJson=null;
                    try{
                        byte[] beforeEncrypt = UBTPackage.getJson(p).getBytes();
                        byte[] afterEncrypt = AESCipherUtil.encrypt(beforeEncrypt);
                        start = System.currentTimeMillis();
                        encodeJson = LZ77Util.getInstance().compress(afterEncrypt);
                        LogCatUtil.d(LOG_TAG, "RealTimeSendCacheData compress cost:"+(System.currentTimeMillis()-start));

                        if(encodeJson == null){
                            continue;
                        }
                    }catch (Throwable t){
                        LogCatUtil.e(LOG_TAG, "RealTimeSendCacheData compress or encrypt error!" + SystemUtil.getStackTrace(t));
                        continue;
                    }

                    int returnCode = sendData(url, encodeJson, true, UBTPackage.isHybrid(p));
                    if(returnCode == 414){
                        LogCatUtil.i(LOG_TAG, "RealTimeSendCacheData sendData returnCode:"+returnCode+", discard this data.");
                    }else if(!this.convertSendDataReturnCode(returnCode)){
                        LogCatUtil.i(LOG_TAG, "RealTimeSendCacheData sendData returnCode:"+returnCode+", save to DB.");
                        needRequeue = true;
                    }
                }else {
                    LogCatUtil.i(LOG_TAG, "RealTimeSendCacheData package fail, so discard this data.");
                }
        }
        // Checked only after every group has been tried, so a single failed batch re-adds the
        // whole subPackList, including batches that were accepted.
        if(needRequeue){
            Producer.getInstance().realTimeSendQueueAdd(subPackList);
        }
        return true;
    }

    /**
     * Sends one UBTData at once without size splitting. Returns false when no endpoint is set,
     * when compression yields null, or when the final code is not 2xx (a 414 included); returns
     * true for null input, when encryption or compression throws, and on a 2xx code.
     */
    public boolean realTimeSendUBTData(UBTData kvdata){
        boolean flag=false;
        String url = getEndPoint();

        if (TextUtils.isEmpty(url)) return flag;

        if (kvdata == null) {
            return true;
        }

        UBTPackage p = new UBTPackage();
        List<Object> dest = new ArrayList<Object>();
        if ("m_hybrid".equals(kvdata.getHeader().getType())) {
            List<Object> data = kvdata.getBody().getData();
            if (data.size() == 1) {
                dest.add(data.get(0));
            }
            UBTPackage.setHybrid(p, true);
        } else {
            List<Object> headList=new ArrayList<Object>();
            dest.add(headList);
            Header header = kvdata.getHeader();

            headList.add(header.getType());
            headList.add(header.getVersion());
            dest.add(header.getCommon());

            List<Object> dataList=new ArrayList<Object>();
            dest.add(dataList);

            dataList.add(kvdata.getBody().getData());
        }

        UBTPackage.setJson(p, JSON.toJSONString(dest));

        // An oversized single record is only logged and still sent, matching makeData's rule for a
        // single body.
        if(UBTPackage.getJson(p).length() > Constant.PACK_MAX_SIZE.intValue()){
            LogCatUtil.w(LOG_TAG, "RealTimeSend pkg is too long:" + UBTPackage.getJson(p));
        }
        String encodeJson=null;
        try{
            byte[] beforeEncrypt = UBTPackage.getJson(p).getBytes();
            byte[] afterEncrypt = AESCipherUtil.encrypt(beforeEncrypt);
            long start = System.currentTimeMillis();
            encodeJson = LZ77Util.getInstance().compress(afterEncrypt);
            LogCatUtil.d(LOG_TAG, "RealTimeSend compress cost:"+(System.currentTimeMillis()-start));
        }catch (Throwable t){
            LogCatUtil.e(LOG_TAG, "RealTimeSend compress or encrypt error!" + t.getMessage());
            return true;
        }
        try{
            if(encodeJson != null){
                int returnCode=sendData(url, encodeJson, true, UBTPackage.isHybrid(p));
                flag=this.convertSendDataReturnCode(returnCode);
            }else{
                LogCatUtil.e(LOG_TAG, "After encrypt and compress, the data is null!");
            }
        }catch (Throwable t){}
        return flag;
    }

    /**
     * Tries the DebugUtil debug URL first, then the DISPATCH_URL config, then the initiator's
     * default URL. An empty result makes each sender return without sending anything.
     */
    public String getEndPoint () {
        String debugUrl = DebugUtil.getHTTPDebugUrl();
        if (debugUrl != "") {
            return debugUrl;
        }

        String url = DispatcherContext.getInstance().getConfigString("DISPATCH_URL", "");
        if (TextUtils.isEmpty(url)) {
            url = UBTInitiator.getInstance().getDefaultDispatchURL();
        }
        if (TextUtils.isEmpty(url)) {
            LogCatUtil.e(LOG_TAG, "Cannot Got DISPATCH_URL, And Default DISPATCH_URL is Empty.");
            return "";
        }
        return url;
    }

    /**
     * Sends the messages DispatcherContext currently holds and returns Constant.Load_Queue in
     * every case. A batch's IDs are acked after a 2xx or 414, after an encrypt or compress
     * exception, or when its flag is not OK; a null compression result or any other code leaves
     * them unacked.
     */
    public int httpSendUBTData(){
        LogCatUtil.d(LOG_TAG, "Http start send data");
        int result = Constant.Load_Queue;

        String url = getEndPoint();
        if (TextUtils.isEmpty(url)) {
            return result;
        }
        Map<Header, List<Body>> cache = messageListToUBTCache(DispatcherContext.getInstance().getMessageList());
        if(cache==null){
            return result;
        }
        for(Entry<Header, List<Body>> entry: cache.entrySet()){
            Header header = entry.getKey();
            List<Body> list=entry.getValue();
            long start = System.currentTimeMillis();
            List<UBTPackage> packageList = makePackageData(header, list,0,list.size()-1);
            LogCatUtil.d(LOG_TAG, "json cost:"+(System.currentTimeMillis()-start));
            for (UBTPackage p : packageList) {
                if (UBTPackage.getFlag(p) == Flag.OK) {
                    String encodeJson = null;
                    try {
                        byte[] beforeEncrypt = UBTPackage.getJson(p).getBytes();
                        byte[] afterEncrypt = AESCipherUtil.encrypt(beforeEncrypt);
                        start = System.currentTimeMillis();
                        encodeJson = LZ77Util.getInstance().compress(afterEncrypt);
                        LogCatUtil.d(LOG_TAG, "compress cost:" + (System.currentTimeMillis() - start));
                    } catch (Throwable t) {
                        LogCatUtil.e(LOG_TAG, "compress or encrypt error!" + SystemUtil.getStackTrace(t));
                        DispatcherContext.getInstance().ack(header, UBTPackage.getIds(p));
                        continue;
                    }

                    if (encodeJson != null) {
                        // Passing false marks this as a queued send, which puts realtime=0 in the
                        // query.
                        int returnCode = sendData(url, encodeJson, false, UBTPackage.isHybrid(p));
                        if (this.convertSendDataReturnCode(returnCode) || returnCode == 414) {
                            DispatcherContext.getInstance().ack(header, UBTPackage.getIds(p));
                        }
                    }
                } else {    // Need Delete Data
                    DispatcherContext.getInstance().ack(header, UBTPackage.getIds(p));
                }

            }
        }

        return result;
    }

    public boolean convertSendDataReturnCode(int returnCode){
        if (returnCode >= 200 && returnCode < 300) {
            return true;
        }
        LogCatUtil.i(LOG_TAG, "HttpURLConnection upload responseCode: " + returnCode);
        return false;
    }

    /**
     * Codes outside 2xx other than 414 return true, which makes sendData upload once more.
     */
    public boolean needRetryToSendData(int returnCode){
        if (returnCode >= 200 && returnCode < 300) {
            return false;
        } else if(returnCode==414){
            return false;
        }
        LogCatUtil.i(LOG_TAG, "Send Fail, Need Retry ToSendData. HTTP ResponseCode: " + returnCode);
        return true;
    }

    /**
     * Builds the request URL with the encoded payload as d, ac=h for hybrid or ac=p otherwise, a
     * millisecond timestamp t and the realtime flag, then uploads it. The retry reuses the same
     * URL, timestamp included. Returns the last HTTP code, or 0 if an upload throws, and callers
     * treat 0 as a failure because it is not 2xx.
     */
    private int sendData(String url, String data, boolean isRealTime, boolean isHybrid) {
        long start = System.currentTimeMillis();
        String realTime = isRealTime ? "1" : "0";
        String ac = isHybrid ? "h" : "p";
        try {
            String data2 = url + "?ac=" + ac + "&d=" + data + "&t=" + System.currentTimeMillis()+"&realtime="+realTime;
            int returnCode = HttpDownUtil.upload(data2);
            if (needRetryToSendData(returnCode)) {
                returnCode = HttpDownUtil.upload(data2);
            }
            return returnCode;
        } catch (Throwable e1) {
            LogCatUtil.d(LOG_TAG, SystemUtil.getStackTrace(e1));
        } finally {
            LogCatUtil.d(LOG_TAG, "try send data cost:" + (System.currentTimeMillis() - start));
        }
        return 0;
    }

}
