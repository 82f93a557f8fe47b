/*
 * Holds the server's reply to a login request, built by ProtocolHandler.decodePackage from a JSON
 * object whose svc is 2.
 */
package ctrip.android.pushsdk.connect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录响应数据包
 */
/* package */class LoginResponse extends BasePackage {

    public String acid;

    public int keepAliveIntelval;

    public int cacheIdExpire;

    public int cacheBodyExpire;

    public LoginResponse(JSONObject json) throws JSONException {
        super(SERVICE_LOGIN_RESPONSE);
        // The acid key is required, so a missing one throws JSONException; the three settings
        // below are optional and stay 0 when absent.
        this.acid = json.getString(ProtocolHandler.KEY_ACID);
        if (json.has(ProtocolHandler.KEY_KEEP_ALIVE)) {
            this.keepAliveIntelval = json.getInt(ProtocolHandler.KEY_KEEP_ALIVE);
        }
        if (json.has(ProtocolHandler.KEY_CACHE_ID_EXPIRE)) {
            this.cacheIdExpire = json.getInt(ProtocolHandler.KEY_CACHE_ID_EXPIRE);
        }
        if (json.has(ProtocolHandler.KEY_CACHE_BODY_EXPIRE)) {
            this.cacheBodyExpire = json.getInt(ProtocolHandler.KEY_CACHE_BODY_EXPIRE);
        }
    }
}
