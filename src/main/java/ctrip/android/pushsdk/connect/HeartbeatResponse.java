package ctrip.android.pushsdk.connect;

/**
 * 心跳响应数据包 (svc 4); it carries no fields.
 */
/* package */class HeartbeatResponse extends BasePackage {

    public HeartbeatResponse() {
        super(SERVICE_HEARTBEAT_RESPONSE);
    }
}
