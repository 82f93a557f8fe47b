package com.selvetix.group.model.share;

import android.text.TextUtils;

/**
 * Reads the string PayTask.pay returns, {@code resultStatus={9000};memo={...};result={...}}:
 * each "key={value}" pair is split on ';' (values may themselves hold ';', so a pair ends only
 * where the next known key starts). A missing or unreadable string leaves every field null.
 */
public class PayResult {
    private static final String RESULT_STATUS = "resultStatus";
    private static final String RESULT = "result";
    private static final String MEMO = "memo";

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        resultStatus = valueOf(rawResult, RESULT_STATUS);
        result = valueOf(rawResult, RESULT);
        memo = valueOf(rawResult, MEMO);
    }

    /** The value between "key={" and the "}" that ends the pair, or null when the key is absent. */
    private static String valueOf(String raw, String key) {
        String prefix = key + "={";
        int start = -1;
        int from = 0;
        while (from <= raw.length()) {
            int i = raw.indexOf(prefix, from);
            if (i < 0) {
                break;
            }
            // Only a key at the start or right after a ';' counts (so "result" doesn't match
            // inside "resultStatus").
            if (i == 0 || raw.charAt(i - 1) == ';') {
                start = i + prefix.length();
                break;
            }
            from = i + 1;
        }
        if (start < 0) {
            return null;
        }
        int end = raw.indexOf("};", start);
        while (end >= 0 && !startsWithKey(raw, end + 2)) {
            end = raw.indexOf("};", end + 1);
        }
        if (end < 0) {
            end = raw.lastIndexOf('}');
        }
        return end >= start ? raw.substring(start, end) : null;
    }

    private static boolean startsWithKey(String raw, int at) {
        return raw.startsWith(RESULT_STATUS + "={", at) || raw.startsWith(RESULT + "={", at)
                || raw.startsWith(MEMO + "={", at);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
