/*
 * Chooses one vendor push manager from the config flags and the device checks, in a fixed order.
 */
package ctrip.android.pushsdkv2.manager;

import ctrip.android.pushsdk.PushSDKConfig;
import ctrip.android.pushsdkv2.utils.DeviceUtil;

public class PushManagerFactory {
    public static BasePushManager createPushManager(PushSDKConfig config) {
        // The first enabled vendor whose device check passes wins, so Honor is tried before Huawei
        // and a device matching both gets the Honor manager. A null result means none matched.
        if (config.honorEnable && DeviceUtil.isHonorDevice(config.context)) {
            return new HonorPushManager(config.context);
        }
        if (config.hwEnable && DeviceUtil.isHWDevice(config.context)) {
            return new HWPushManager(config.context);
        }
        if (config.xmEnable && DeviceUtil.isXMDevice(config.context)) {
            return new XiaoMiPushManager(config.context);
        }
        if (config.oppoEnable && DeviceUtil.isOppoDevice(config.context)) {
            return new OppoPushManager(config.context);
        }
        if (config.vivoEnable && DeviceUtil.isViVoDevice(config.context)) {
            return new ViVoPushManager(config.context);
        }
        return null;
    }
}
