/*
 * Decides which push channels the device can use. The Huawei and Xiaomi checks combine Build.BRAND
 * with the presence and version code of a system package. The Honor check reads the manufacturer,
 * Google, vivo and OPPO defer to their SDKs, and the Meizu check always answers false. The checks
 * keep no state and do not depend on each other, so callers may run them in any order.
 */
package ctrip.android.pushsdkv2.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.heytap.msp.push.HeytapPushManager;
import com.vivo.push.PushClient;

public class DeviceUtil {
    //设备品牌
    private static final String Brand = Build.BRAND;
    private static final String HUAWEI = "huawei";
    private static final String HONOR = "honor";
    private static final String NEW_HONOR = "HONOR";
    private static final String XIAOMI = "xiaomi";
    private static final String REDMI = "redmi";

    /**
     * 华为设备判断
     * @param context
     * @return
     */
    public static boolean isHWDevice(Context context) {
        boolean flag = false;
        // The brand match ignores case, and any exception inside the try, such as a missing
        // package or a failed reflective call, leaves the answer false.
        if (HUAWEI.equalsIgnoreCase(Brand) || HONOR.equalsIgnoreCase(Brand)) {
            try {
                PackageInfo huaweiPackageInfo = context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
                Class<?> SystemPropertiesClazz = Class.forName("android.os.SystemProperties");
                // Reads the system property through reflection. A value that is not an integer
                // makes parseInt throw, and the catch then yields false.
                String ro_build_hw_emui_api_level = (String) SystemPropertiesClazz.getDeclaredMethod("get", new Class[]{String.class}).invoke(SystemPropertiesClazz, new Object[]{"ro.build.hw_emui_api_level"});
                int emuiLevel = Integer.parseInt(ro_build_hw_emui_api_level);
                // All three conditions must hold. For example, level 9 with version code 20401301
                // passes, while version code 20401300 fails because the comparison is strict.
                if (null != huaweiPackageInfo && emuiLevel >= 9 && huaweiPackageInfo.versionCode > 20401300) {
                    flag = true;
                }
            }
            catch (Throwable throwable) {
            }
        }
        return flag;
    }

    /**
     * 小米设备判断
     * @param context
     * @return
     */
    public static boolean isXMDevice(Context context) {
        boolean flag = false;
        if (XIAOMI.equalsIgnoreCase(Brand) || REDMI.equalsIgnoreCase(Brand)) {
            try {
                PackageInfo xmPackageInfo = context.getPackageManager().getPackageInfo("com.xiaomi.xmsf", 0);
                // Here the comparison is inclusive, so version code 105 passes and 104 fails. A
                // missing package throws and leaves false.
                if (null != xmPackageInfo && xmPackageInfo.versionCode >= 105) {
                    flag = true;
                }
            }
            catch (Throwable throwable) {
            }
        }
        return flag;
    }

    /**
     * 设备是否支持Google
     * @param context
     * @return true 设备可以使用Google服务
     */
    public static boolean isGoogle(Context context) {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        // Only SUCCESS counts; any other status, such as an update being required, answers false.
        return instance.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * 设备是否为荣耀
     * @param context
     * @return true 设备为荣耀
     */
    public static boolean isHonorDevice(Context context) {
        // This check uses MANUFACTURER rather than BRAND, and the match ignores case.
        return NEW_HONOR.equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }


    /**
     * 魅族推送已停用，始终返回false
     * @param context
     * @return false
     */
    @Deprecated
    public static boolean isMZDevice(Context context) {
        return false;
    }

    /**
     * 设备是否支持ViVo
     * @param context
     * @return true 设备可以使用ViVo服务
     */
    public static boolean isViVoDevice(Context context) {
        return PushClient.getInstance(context).isSupport();
    }

    /**
     * 设备是否支持OPPO
     * @param context
     * @return true 设备可以使用OPPO服务
     */
    public static boolean isOppoDevice(Context context) {
        return HeytapPushManager.isSupportPush(context);
    }

}
