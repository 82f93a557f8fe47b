// Stand-in for Huawei HMS Core's com.huawei.hms.api.HuaweiApiClient (HMS SDK; no registry serves
// it): only the type and its two callback interfaces, which the app implements.
package com.huawei.hms.api;

public abstract class HuaweiApiClient {

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
