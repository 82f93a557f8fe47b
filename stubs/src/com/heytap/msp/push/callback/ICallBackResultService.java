// Stand-in for OPPO/Heytap push's com.heytap.msp.push.callback.ICallBackResultService (Heytap
// push SDK; no registry serves it): the callback HeytapPushManager reports results to.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId);

    void onUnRegister(int code);

    void onError(int code, String message);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onSetPushTime(int code, String pushTime);
}
