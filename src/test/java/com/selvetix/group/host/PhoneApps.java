package com.selvetix.group.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The other apps on the run's phone, in Robolectric's package manager: the ones every phone has
 * (browser, dialer, messages, mail, contacts, files, camera, gallery, settings, the system's
 * chooser, installer and permission prompt) and the ones a user installs (WeChat, Weibo, QQ, WeCom, Alipay), each
 * with the activities their intents resolve to.
 */
public final class PhoneApps {
    public static final String WECHAT = "com.tencent.mm";
    public static final String QQ = "com.tencent.mobileqq";
    public static final String WECOM = "com.tencent.wework";
    public static final String WEIBO = "com.sina.weibo";
    public static final String ALIPAY = "com.eg.android.AlipayGphone";

    private PhoneApps() {
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /**
     * The apps every phone has; from now on an intent that no app on the phone takes makes
     * startActivity throw ActivityNotFoundException, as on a phone.
     */
    public static void everyPhone() {
        system("com.android.chrome", "com.google.android.apps.chrome.Main",
                filter(Intent.ACTION_VIEW, "http", "https"));
        system("com.android.dialer", "com.android.dialer.DialtactsActivity",
                filter(Intent.ACTION_DIAL), filter(Intent.ACTION_DIAL, "tel"), filter(Intent.ACTION_VIEW, "tel"),
                filter(Intent.ACTION_CALL, "tel"));
        system("com.android.messaging", "com.android.messaging.ui.conversation.LaunchConversationActivity",
                filter(Intent.ACTION_SENDTO, "sms", "smsto", "mms", "mmsto"), filter(Intent.ACTION_VIEW, "sms", "smsto"));
        system("com.android.email", "com.android.email.activity.ComposeActivityEmail",
                filter(Intent.ACTION_SENDTO, "mailto"), filter(Intent.ACTION_VIEW, "mailto"),
                typed(Intent.ACTION_SEND, "*/*"), typed(Intent.ACTION_SEND_MULTIPLE, "*/*"));
        system("com.android.contacts", "com.android.contacts.activities.ContactSelectionActivity",
                content(Intent.ACTION_PICK, "com.android.contacts"));
        system("com.android.documentsui", "com.android.documentsui.picker.PickActivity",
                typed(Intent.ACTION_GET_CONTENT, "*/*"), typed(Intent.ACTION_OPEN_DOCUMENT, "*/*"),
                typed(Intent.ACTION_VIEW, "application/*"), typed(Intent.ACTION_VIEW, "text/*"),
                filter(DownloadManager.ACTION_VIEW_DOWNLOADS));
        system("com.android.camera2", "com.android.camera.CaptureActivity",
                filter(MediaStore.ACTION_IMAGE_CAPTURE), filter(MediaStore.ACTION_VIDEO_CAPTURE));
        system("com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity",
                typed(Intent.ACTION_PICK, "image/*"), typed(Intent.ACTION_GET_CONTENT, "image/*"),
                typed(Intent.ACTION_VIEW, "image/*"), content(Intent.ACTION_PICK, MediaStore.AUTHORITY));
        system("com.android.settings", "com.android.settings.Settings",
                filter(Settings.ACTION_SETTINGS), filter(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                filter(Settings.ACTION_WIRELESS_SETTINGS), filter(Settings.ACTION_WIFI_SETTINGS),
                filter(Settings.ACTION_APP_NOTIFICATION_SETTINGS), filter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package"),
                filter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package"));
        system("com.android.packageinstaller", "com.android.packageinstaller.InstallStart",
                typed(Intent.ACTION_VIEW, "application/vnd.android.package-archive"),
                typed(Intent.ACTION_INSTALL_PACKAGE, "application/vnd.android.package-archive"));
        system("android", "com.android.internal.app.ChooserActivity", filter(Intent.ACTION_CHOOSER));
        system(RuntimeEnvironment.getApplication().getPackageManager().getPermissionControllerPackageName(),
                "com.android.permissioncontroller.permission.ui.GrantPermissionsActivity",
                filter(PackageManager.ACTION_REQUEST_PERMISSIONS));
        // the app was installed from its signed package: the package manager reports its signing certificate
        String self = RuntimeEnvironment.getApplication().getPackageName();
        packages().getInternalMutablePackageInfo(self).signatures =
                new Signature[]{new Signature(self.getBytes(StandardCharsets.UTF_8))};
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** The user installs the app with that package name (one the app checks for). */
    public static void install(String packageName) throws Exception {
        switch (packageName) {
            case WECHAT:
                java.lang.reflect.Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                        .getDeclaredField("WX_APP_SIGNATURE");
                f.setAccessible(true);
                install(WECHAT, new Signature((String) f.get(null)));
                // the WeChat SDK's requests go to this activity by name
                app(WECHAT, "com.tencent.mm.plugin.base.stub.WXEntryActivity");
                app(WECHAT, "com.tencent.mm.ui.LauncherUI", launcher(), filter(Intent.ACTION_VIEW, "weixin"));
                break;
            case WEIBO:
                install(WEIBO, null);
                // the Weibo app's package holds the file its SDK reads: the API level it supports, its sign-in screen
                File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "com.sina.weibo.apk");
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                    zip.putNextEntry(new ZipEntry("assets/weibo_for_sdk.json"));
                    zip.write("{\"support_api\":10791,\"authActivityName\":\"com.sina.weibo.SSOActivity\"}".getBytes(StandardCharsets.UTF_8));
                }
                PackageInfo weibo = packages().getInternalMutablePackageInfo(WEIBO);
                weibo.applicationInfo.sourceDir = apk.getPath();
                weibo.applicationInfo.publicSourceDir = apk.getPath();
                ComponentName service = new ComponentName(WEIBO, "com.sina.weibo.SdkIdentityService");
                packages().addServiceIfNotPresent(service);
                packages().addIntentFilterForService(service, filter("com.sina.weibo.action.sdkidentity"));
                app(WEIBO, "com.sina.weibo.SplashActivity", launcher(), filter(Intent.ACTION_VIEW, "sinaweibo"));
                app(WEIBO, "com.sina.weibo.composerinde.ComposerDispatchActivity",
                        filter("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY"));
                break;
            case QQ:
                install(QQ, null);
                app(QQ, "com.tencent.mobileqq.activity.JumpActivity", launcher(), filter(Intent.ACTION_VIEW, "mqqapi", "mqq"));
                break;
            case WECOM:
                install(WECOM, null);
                app(WECOM, "com.tencent.wework.launch.LaunchSplashActivity", launcher(),
                        filter("com.tencent.wework.api.action.SEND_MESSAGE"), filter(Intent.ACTION_VIEW, "wxwork", "wxworklocal"));
                break;
            case ALIPAY:
                install(ALIPAY, null);
                app(ALIPAY, "com.eg.android.AlipayGphone.AlipayLogin", launcher(), filter(Intent.ACTION_VIEW, "alipays", "alipay"));
                break;
            default:
                throw new IllegalArgumentException("not an app the app checks for: " + packageName);
        }
    }

    /** A package on the phone (signed with signature when one is given). */
    public static void install(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        if (signature != null) {
            info.signatures = new Signature[]{signature};
        }
        packages().installPackage(info);
    }

    /** One of the phone's own apps, with its activity. */
    private static void system(String packageName, String activity, IntentFilter... filters) {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            install(packageName, null);
        }
        app(packageName, activity, filters);
    }

    private static void app(String packageName, String activity, IntentFilter... filters) {
        ComponentName component = new ComponentName(packageName, activity);
        packages().addActivityIfNotPresent(component);
        for (IntentFilter filter : filters) {
            try {
                packages().addIntentFilterForActivity(component, filter);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** A filter for the action with data of these schemes (none: no data). */
    private static IntentFilter filter(String action, String... schemes) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    private static IntentFilter typed(String action, String type) {
        IntentFilter filter = filter(action);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        return filter;
    }

    private static IntentFilter content(String action, String authority) {
        IntentFilter filter = filter(action, "content");
        filter.addDataAuthority(authority, null);
        return filter;
    }
}
