// Stand-in for Huawei HMS Core's com.huawei.hms.api.ConnectionResult (HMS SDK; no registry
// serves it): why a connection to HMS Core failed.
package com.huawei.hms.api;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
