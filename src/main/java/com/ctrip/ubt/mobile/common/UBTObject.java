package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder returned by traceWithCode: collects the trace's data under its code and priority, and
 * send() hands it to UBTMobileAgent.trace.
 */
public class UBTObject {
    private final String traceCode;
    private final short priority;
    private final Map<String, Object> data = new HashMap<String, Object>();

    public UBTObject(String traceCode, short priority) {
        this.traceCode = traceCode;
        this.priority = priority;
    }

    public UBTObject put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public void send() {
        UBTMobileAgent.getInstance().trace(traceCode, new HashMap<String, Object>(data), priority);
    }
}
