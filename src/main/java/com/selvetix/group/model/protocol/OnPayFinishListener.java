package com.selvetix.group.model.protocol;

/**
 * Receives the end of one Alipay payment: the resultStatus code Alipay returned ("9000" paid,
 * "8000"/"6004" pending, "6001" cancelled, anything else failed).
 */
public interface OnPayFinishListener {

    void finishWithResult(String resultStatus);
}
