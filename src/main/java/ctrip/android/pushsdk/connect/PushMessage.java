/*
 * Decoded push message for service code 6, read field by field from the parsed JSON object.
 */
package ctrip.android.pushsdk.connect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送数据包
 */
/* package */class PushMessage extends BasePackage {

    public String acid;

    public String mid;

    public String expired;

    public String body;

    public String title;

    public String extension;

    public PushMessage(JSONObject json) throws JSONException {
        super(SERVICE_PUSH_MSG);

        // acid, mid, expired and body are required and throw JSONException when missing, which
        // decodePackage turns into ProtocolException. title and ext are optional and stay null
        // when absent.
        this.acid = json.getString(ProtocolHandler.KEY_ACID);
        this.mid = json.getString(ProtocolHandler.KEY_MESSAGEID);
        this.expired = json.getString(ProtocolHandler.KEY_EXPIRED_TIME);
        this.body = json.getString(ProtocolHandler.KEY_BODY);
        if (json.has(ProtocolHandler.KEY_TITLE)) {
            this.title = json.getString(ProtocolHandler.KEY_TITLE);
        }
        if (json.has(ProtocolHandler.KEY_EXTENSION)) {
            this.extension = json.getString(ProtocolHandler.KEY_EXTENSION);
        }
    }
}
