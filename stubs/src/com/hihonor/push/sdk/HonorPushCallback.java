// Stand-in for Honor push's com.hihonor.push.sdk.HonorPushCallback (Honor push SDK; no registry
// serves it): the result callback of an asynchronous Honor push call.
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorString);
}
