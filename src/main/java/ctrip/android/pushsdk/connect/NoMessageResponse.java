/*
 * Decoded packet for service code 3 that carries only the required acid string; a missing acid
 * throws JSONException.
 */
package ctrip.android.pushsdk.connect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无消息数据包
 */
/* package */class NoMessageResponse extends BasePackage {

    public String acid;

    public NoMessageResponse(JSONObject json) throws JSONException {
        super(SERVICE_NO_MESSAGE);
        this.acid = json.getString(ProtocolHandler.KEY_ACID);
    }
}
