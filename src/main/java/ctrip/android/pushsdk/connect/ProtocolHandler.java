/*
 * Converts between raw packets and typed objects for the push connection. decodePackage turns
 * UTF-8 JSON bytes into one of the BasePackage subclasses, chosen by the svc field. The encode
 * methods build outgoing request strings that all start from the same version field. The key
 * constants are shared with the packet classes, which read their own fields from the parsed
 * object.
 */
package ctrip.android.pushsdk.connect;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议解析编码类
 */
public final class ProtocolHandler {

    // Json Key Constants
    public static final String KEY_VERSION = "ver";

    public static final String KEY_SERVICE = "svc";

    public static final String KEY_ACID = "acid";

    public static final String KEY_MESSAGEID = "mid";

    public static final String KEY_EXPIRED_TIME = "expired";

    public static final String KEY_BODY = "body";

    public static final String KEY_TITLE = "title";

    public static final String KEY_EXTENSION = "ext";

    public static final String KEY_KEEP_ALIVE = "alive";

    public static final String KEY_CACHE_ID_EXPIRE = "cacheIdExpire";

    public static final String KEY_CACHE_BODY_EXPIRE = "cacheBodyExpire";

    public static BasePackage decodePackage(byte package_[]) throws ProtocolException {
        String jsonStr;
        try {
            // Java guarantees UTF-8 support, so the fallback to the platform charset only
            // satisfies the checked exception.
            jsonStr = new String(package_, "UTF-8");
        } catch (UnsupportedEncodingException unexpected) {
            jsonStr = new String(package_);
        }
        Log.d("Protocol", "jsonStr = " + jsonStr);

        BasePackage data = null;
        try {
            JSONObject pack = new JSONObject(jsonStr);
            // A missing or non-integer svc throws here and surfaces as ProtocolException. An
            // unknown code falls to default, and the method then returns null, so callers must
            // handle a null result.
            switch (pack.getInt(KEY_SERVICE)) {
                case BasePackage.SERVICE_NO_MESSAGE:
                    data = new NoMessageResponse(pack);
                    break;

                case BasePackage.SERVICE_PUSH_MSG:
                    data = new PushMessage(pack);
                    break;

                case BasePackage.SERVICE_HEARTBEAT_RESPONSE:
                    // The heartbeat reply is built without reading anything from the parsed
                    // object.
                    data = new HeartbeatResponse();
                    break;

                case BasePackage.SERVICE_LOGIN_RESPONSE:
                    data = new LoginResponse(pack);
                    break;

                default:
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw new ProtocolException(e);
        }
        return data;
    }

    public static String encodeLoginRequest(String acid) {
        JSONObject jobj = null;
        try {
            jobj = newPushJson();
            // Service code 1 marks a login request; with acid "abc" the output holds ver 1, svc 1
            // and acid "abc".
            jobj.put(KEY_SERVICE, 1);
            jobj.put(KEY_ACID, acid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    public static String encodeHeartBeatRequest() {
        JSONObject jobj = null;
        try {
            jobj = newPushJson();
            // The request reuses code 4, the same value that is decoded as
            // SERVICE_HEARTBEAT_RESPONSE.
            jobj.put(KEY_SERVICE, 4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    public static String encodePushMsgAct(String acid, String mid) {
        JSONObject jobj = null;
        try {
            jobj = newPushJson();
            // Code 7 carries both the acid and the message id mid.
            jobj.put(KEY_SERVICE, 7);
            jobj.put(KEY_ACID, acid);
            jobj.put(KEY_MESSAGEID, mid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Starts every outgoing request with ver set to 1, matching BasePackage.version on decoded
     * packets.
     */
    private static JSONObject newPushJson() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put(KEY_VERSION, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj;
    }
}
