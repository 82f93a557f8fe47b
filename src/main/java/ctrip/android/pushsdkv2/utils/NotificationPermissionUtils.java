/*
 * Reports whether the app may post notifications. From API 24 it calls
 * NotificationManager.areNotificationsEnabled through reflection; below that it asks
 * AppOpsManager.checkOpNoThrow about the post-notification op, also through reflection. A null
 * context and the caught reflection failures all answer true, so false comes only from the
 * platform reporting notifications as blocked.
 */
package ctrip.android.pushsdkv2.utils;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationPermissionUtils {
    //判断发通知的方法名
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    //安卓第一次判断发通知所用的类中的字段
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    //安卓24之后判断发通知的方法名
    private static final String ARE_NOTIFICATIONS_ENABLED = "areNotificationsEnabled";

    /**
     * 判断当前应用是否允许发 Notification
     *
     * @param context 上下文
     * @return true 已打开 Notification;
     * false 没打开
     */
    public static boolean areNotificationsEnabled(Context context) {
        if (null == context) {
            // With no context nothing can be checked, so notifications are assumed allowed.
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return areNotificationsEnabledIn24(context);
        }
        return areNotificationsEnabledInKitKat(context);
    }

    //在安卓24对以上怎么判断是否可以发送通知
    private static boolean areNotificationsEnabledIn24(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Class<NotificationManager> localClass = NotificationManager.class;
            Method method = localClass.getDeclaredMethod(ARE_NOTIFICATIONS_ENABLED);
            // The reflective result is unboxed to a primitive boolean.
            return (boolean) method.invoke(notificationManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return true;
    }

    //在安卓4.4以及以上怎么判断是否可以发送通知
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean areNotificationsEnabledInKitKat(Context context) {
        // 用反射
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class<?> appOpsClazz;
        try {
            appOpsClazz = Class.forName(AppOpsManager.class.getName());
            Method method = appOpsClazz.getMethod(CHECK_OP_NO_THROW, new Class[]{int.class, int.class, String.class});
            Field field = appOpsClazz.getDeclaredField(OP_POST_NOTIFICATION);
            // The field is static, so Field.get ignores the object passed to it and returns the op
            // code.
            int value = (int) field.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; ignored, errored and default modes all give
            // false.
            return ((int) method.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                | InvocationTargetException | IllegalAccessException | RuntimeException e) {
        }
        // Reached only when the reflection block above threw, and it falls back to allowing
        // notifications.
        return true;
    }

    //默认允许发送通知
    private static boolean areNotificationsEnabledInBase() {
        return true;
    }

}
