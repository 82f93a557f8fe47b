/*
 * Sets the app icon's unread badge count through two launcher-specific mechanisms, both using the
 * application context from CorpContextHolder. setHWBadge calls a launcher content provider
 * directly. setXMBadge attaches the count to a notification by reflection and posts it. Both print
 * and swallow any exception, so on a device without the matching launcher nothing changes.
 */
package com.selvetix.group.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

public class BadgeUtils{

    /**
     * Caches the home-launcher resolution so setXMBadge looks it up only once. It stays null, and
     * the lookup is retried on the next call, if no home activity resolves.
     */
    private static ResolveInfo resolveInfo = null;

    /**
     * 角标显示 华为
     */
    public static void setHWBadge(int num) {
        // The count is sent only when the manufacturer string matches, ignoring case; the bundle
        // names the app's WebViewActivity as the badged class.
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            try {
                Bundle bunlde = new Bundle();
                bunlde.putString("package", CorpContextHolder.getApplication().getPackageName());
                bunlde.putString("class", CorpContextHolder.getApplication().getPackageName() + ".ui.activity.WebViewActivity");
                bunlde.putInt("badgenumber", num);
                CorpContextHolder.getApplication().getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bunlde);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 角标显示 小米
     */
    public static void setXMBadge(int num) {
        if (resolveInfo == null) {
            Intent localIntent = new Intent(Intent.ACTION_MAIN);
            localIntent.addCategory(Intent.CATEGORY_HOME);
            resolveInfo = CorpContextHolder.getApplication().getPackageManager().resolveActivity(
                    localIntent, PackageManager.MATCH_DEFAULT_ONLY);
        }

        if (resolveInfo != null) {
            NotificationManager notificationManager = (NotificationManager) CorpContextHolder.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new NotificationCompat.Builder(CorpContextHolder.getApplication(), Config.PUSH_CHANNEL).setContentTitle("")
                    .setContentText("")
                    .setSmallIcon(resolveInfo.getIconResource())
                    .build();

            try {
                // The count is set through a hidden extraNotification field and its
                // setMessageCount method. Where either is absent, reflection throws, the catch
                // prints it and no notification is posted.
                Field field = notification.getClass().getDeclaredField("extraNotification");
                Object extraNotification = field.get(notification);
                Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, num);
                // A random id means each call posts a separate notification instead of replacing
                // the previous one.
                notificationManager.notify(new Random().nextInt(), notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
