// Stand-in for Honor push's com.hihonor.push.sdk.HonorPushDataMsg (Honor push SDK; no registry
// serves it): a data message, its payload a string.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
    private final String data;

    HonorPushDataMsg(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
