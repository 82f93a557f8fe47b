package com.ctrip.ubt.mobile.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Last value seen for each delta metric. initOrUpdateDeltaMetric stores the new value and
 * returns how far it moved from the stored one (the value itself when none was stored).
 */
public class DeltaMetricModel {
    private static final Map<String, Double> lastValues = new HashMap<String, Double>();

    private DeltaMetricModel() {
    }

    public static synchronized double initOrUpdateDeltaMetric(String metricName, double value) {
        Double last = lastValues.put(metricName, value);
        return last == null ? value : value - last;
    }
}
