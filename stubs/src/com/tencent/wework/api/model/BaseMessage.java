// Stand-in for the WeCom (WeChat Work) SDK's com.tencent.wework.api.model.BaseMessage (no
// registry serves that SDK): what every message handed to the WeCom app carries — the sending
// app's package, name, app id and agent id — written into the Intent's extras.
package com.tencent.wework.api.model;

import android.os.Bundle;

public abstract class BaseMessage {
    public String appPkg;
    public String appName;
    public String appId;
    public String agentId;

    /** Writes the message into the extras of the Intent handed to WeCom. */
    public void toBundle(Bundle bundle) {
        bundle.putString("_wwapi_basereq_type", getType());
        bundle.putString("_wwobject_appPkg", appPkg);
        bundle.putString("_wwobject_appName", appName);
        bundle.putString("_wwobject_appId", appId);
        bundle.putString("_wwobject_agentId", agentId);
    }

    /** Kind of message, so WeCom knows how to read the rest. */
    public abstract String getType();

    /** False when the message lacks what WeCom needs to show it. */
    public boolean checkArgs() {
        return true;
    }
}
