/*
 * Buffers error strings keyed by page id in a process-wide lazily created singleton. The buffer is
 * sent as a single "fx.ubt.mobile.error" metric, with the map as its tags, once five entries have
 * built up or when sendErrorMetric is called.
 */
package com.ctrip.ubt.mobile.metric;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ErrorCollection {
    private static final String UBTMetricErrorKey = "fx.ubt.mobile.error";
    private static final String LOG_TAG = "UBTMobileAgent-ErrorCollection";
    /**
     * Shared across all pages and never reset; it only makes suffixed keys unique.
     */
    private static int errorIndex = 0;

    private volatile static ErrorCollection instance = null;
    private Map<String , String> errorMap = new ConcurrentHashMap<String, String>();

    public static ErrorCollection getInstance() {
        if (instance == null){
            synchronized (ErrorCollection.class){
                if (instance == null){
                    instance  =  new ErrorCollection();
                }
            }
        }
        return instance;
    }

    public synchronized void putError(String pageId , String errorString){
        // Flushing before the insert keeps the buffer at no more than five entries.
        if (errorMap.size() >= 5){
            sendErrorMetric();
        }
        // Only the bare page id is checked. A repeat of that page's stored error is dropped; a
        // different error goes under the page id plus the global counter, for example "home0" and
        // then "home1".
        if (errorMap.containsKey(pageId)) {
            if (!errorMap.get(pageId).equals(errorString)){ 
                getInstance().errorMap.put(pageId + errorIndex, errorString);
                errorIndex++;
            }
        } else {
            getInstance().errorMap.put(pageId, errorString);
        }
    }

    /**
     * An empty buffer sends nothing. Otherwise the map goes out as the metric's tags with value 1
     * and is then cleared.
     */
    public void sendErrorMetric(){
        if(!errorMap.isEmpty()) {
            UBTMobileAgent.getInstance().sendMetric(UBTMetricErrorKey, Integer.valueOf(1), errorMap);

            errorMap.clear();
        }
    }
}
