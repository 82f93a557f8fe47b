/*
 * Common base for decoded push-server packets: each subclass passes its service code to the
 * constructor, and every packet reports protocol version 1.
 */
package ctrip.android.pushsdk.connect;

/**
 * 数据包基类
 */
/* package */abstract class BasePackage {

    public static final int SERVICE_LOGIN_RESPONSE = 2;

    public static final int SERVICE_NO_MESSAGE = 3;

    public static final int SERVICE_HEARTBEAT_RESPONSE = 4;

    public static final int SERVICE_PUSH_MSG = 6;

    public final int version = 1;

    public final int service;

    public BasePackage(int service) {
        this.service = service;
    }
}
