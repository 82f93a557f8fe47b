package com.selvetix.group.corpfoundation.http;

/**
 * Result of a TravelHTTPClient request. onResponse gets the envelope's data (or the raw
 * ResponseBody for the common-response calls); onFailure gets the error body text or the
 * transport error's message, which may be null.
 */
public interface HttpClientCallBack {

    void onResponse(Object response);

    void onFailure(String errorMsg);
}
