/*
 * Boots the app process: MultiDex is installed in attachBaseContext, then onCreate fills the
 * shared context holders in every process but runs the rest only in the main process. In the main
 * process it sets environment flags and the server URLs in Config, registers routing, crash
 * handling and lifecycle tracking, and prepares the cache folder. It then builds one OkHttp
 * client, which OkGo holds, and hands the network receiver, Picasso and the notification channel
 * to the background dispatcher. initHttpClient must run before that background task, because
 * initImageLoader reuses OkGo's client.
 */
package com.selvetix.group.config;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selvetix.group.corpdebug.ui.BaseInfoProvider;
import com.selvetix.group.corpdebug.ui.DebugBaseContext;
import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.base.Env;
import com.selvetix.group.corpfoundation.http.TravelHTTPClient;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.logger.LeomaLogInfo;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;
import com.selvetix.group.corpfoundation.utils.Utils;
import com.selvetix.group.model.exception.CrashExceptionHandler;
import com.selvetix.group.model.http.HttpApis;
import com.selvetix.group.model.http.HttpErrorLogInterceptor;
import com.selvetix.group.model.http.extension.OkHttpCookieHandler;
import com.selvetix.group.model.receiver.NetWorkReceiver;
import com.selvetix.group.util.AppUtils;
import com.selvetix.group.util.BadgeUtils;
import com.selvetix.group.util.BootPermissionManager;
import com.lzy.okgo.OkGo;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.tencent.mmkv.MMKV;

import ctrip.android.pushsdkv2.utils.StorageUtil;
import ctrip.foundation.FoundationContextHolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import top.zibin.luban.R;

public class MainApplication extends Application {

    /**
     * Same value as the package name matched in the switch in onCreate.
     */
    private static final String PACKAGE_HTKJ = "com.selvetix.htkjtrip";

    /**
     * Number of activities that are started but not yet stopped; the step from 0 to 1 marks a
     * return to the foreground, and the step from 1 to 0 marks leaving it.
     */
    private int mCount;

    public static final long TIMEOUT = 10 * 1000;

    /**
     * Any reflection failure is printed and skipped, so startup continues on platforms that lack
     * these hidden classes or fields.
     */
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Gets the process's ActivityThread through its hidden static accessor and sets its
            // mHiddenApiWarningShown flag to true.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.app_name);
            // On API 26 and later a channel's importance is fixed once created; later calls with
            // the same Config.PUSH_CHANNEL id do not change it.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(Config.PUSH_CHANNEL, name, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

        }
    }

    /**
     * Builds on the shared TravelHTTPClient client through newBuilder, so that client's settings
     * carry over. It then installs the result as OkGo's global client.
     */
    private void initHttpClient() {
        SSLSocketFactory sslSocketFactory = null;
        X509TrustManager trustManager = null;
        try {
            // Use the platform's default trust managers
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs.
            trustManagerFactory.init((KeyStore) null);
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // If no X509 trust manager was found, init gets null and falls back to the provider's
            // default trust managers.
            sslContext.init(null, trustManager == null ? null : new TrustManager[]{trustManager}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpClient.Builder builder = TravelHTTPClient.getInstance().getOkHttpClient().newBuilder()
                .addInterceptor(new HttpErrorLogInterceptor())
                .cookieJar(new OkHttpCookieHandler());
        // Both the factory and the manager are needed; if either lookup failed, the base client's
        // TLS settings stay in place.
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }
        OkHttpClient okHttpClient = builder
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        CorpLog.e("okHttp", chain.request().url().toString());
                        // headers(...) replaces every header on the request with those HttpApis
                        // builds for the URL; Accept is then appended to that set.
                        Request request = chain.request().newBuilder()
                                .headers(HttpApis.createHeaders(chain.request().url().toString()))
                                .addHeader("Accept", "*/*")
                                .build();
                        logNetWork(request);
                        return chain.proceed(request);
                    }
                }).build();
        OkGo.getInstance().init(this)
                .setOkHttpClient(okHttpClient);
    }

    /**
     * Picasso downloads through OkGo's client, so images use the same cookies, headers and TLS
     * setup; setSingletonInstance fails if a Picasso singleton already exists.
     */
    private void initImageLoader() {
        Picasso picasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(OkGo.getInstance().getOkHttpClient()))
                .loggingEnabled(true)
                .build();
        Picasso.setSingletonInstance(picasso);
    }

    /**
     * Runs from the background dispatcher. It registers a connectivity receiver at runtime and
     * then sets up images and the notification channel.
     */
    private void lazyClassLoader() {
        NetWorkReceiver mNetworkReceiver = new NetWorkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
        initImageLoader();
        createNotificationChannel();
    }

    /**
     * Fixes release behaviour: debug off and only error-level logs.
     */
    private void setEnv() {
        Env.isDebug = false;
        Env.LOG_LEVEL = Log.ERROR;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so that classes in secondary dex files can load before
        // onCreate touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CorpLog.e(MainApplication.class.getSimpleName(), "init sdks");
        Log.d("===pushToken", "111");
        // The holders are filled before the process check, so secondary processes still get a
        // context and a main handler.
        CorpConfig.appContext = this;
        MMKV.initialize(this);
        CorpContextHolder.setApplication(this);
        FoundationContextHolder.setContext(this);
        CorpContextHolder.setContext(this);
        CorpContextHolder.initMainHandler();
        try {
            String currentProcessName = AppUtils.getProcessName(this, android.os.Process.myPid());
            // If the process name is empty, or the lookup throws, startup carries on as if this
            // were the main process.
            if (!TextUtils.isEmpty(currentProcessName)) {
                String pkg = getPackageName();
                if (!currentProcessName.equals(pkg)) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setEnv();
        try {
            String packageName = getPackageName();
            // Only that one package overrides PROD_HOST; any other package keeps the value Config
            // already holds. Each URL below is built from it, e.g. host + "travel/" gives
            // PRODUCTION_URL, and PRODUCTION_URL + HOME_PATH gives LAUNCH_URL.
            switch (packageName){
                case "com.selvetix.htkjtrip":
                    Config.PROD_HOST = "https://b2c.customer.example/";
                    break;
            }
            Config.PRODUCTION_URL = Config.PROD_HOST + "travel/";
            Config.LAUNCH_URL = Config.PRODUCTION_URL + Config.HOME_PATH;
            Config.HOST_BASE_URL = Config.PROD_HOST + "corpApi/basic/";
        } catch (Exception e) {
            e.printStackTrace();
        }
        ARouter.init(this);
        if (Env.isDebug) {
            ARouter.openDebug(); // 打印日志
        }
        registerLifeCycle();
        CrashExceptionHandler.getInstance().init(this);
        BootPermissionManager.doInitForBootPermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Replaces the process VM policy with one built before any detection was added to the
            // builder.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        CorpEngine.getInstance();
        // 获取系统语言
        Config.SYSTEM_LANGUAGE = Utils.getSystemLanguage();
        Config.CURRENT_LANGUAGE = Config.SYSTEM_LANGUAGE;
        DeviceUtils.shouldUpdateAppLanguage(Config.CURRENT_LANGUAGE, true);
        // A new random id on each main-process start.
        Config.LOG_SESSION = UUID.randomUUID().toString();
        File file = getFilesDir();
        if (null != file && file.exists()) {
            // When the files directory is missing, CACHE_FOLDER and WEBRESOURCE_FILE_PATH keep
            // their earlier values. The mkdir result is not checked, and only the webResource path
            // is computed, not created.
            File cacheFolder = new File(file.getAbsolutePath() + File.separator + "CTCache");
            if (!cacheFolder.exists())
                cacheFolder.mkdir();
            CorpConfig.CACHE_FOLDER = cacheFolder.getAbsolutePath();
            CorpConfig.WEBRESOURCE_FILE_PATH = file.getAbsolutePath() + File.separator + "webResource";
        }
        // Must come before the background task below, since initImageLoader reads OkGo's client.
        initHttpClient();
        CorpTaskDispatcher.runBackGround(new Runnable() {
            @Override
            public void run() {
                lazyClassLoader();
            }
        });
        //用于debug页面的信息输入
        DebugBaseContext.setBaseInfoProvider(new BaseInfoProvider() {
            @Override
            public String getPushToken() {
                // Rereads the stored token on every call and caches it when it is non-empty;
                // otherwise the last cached value is returned, which may be null.
                String s = StorageUtil.getPushToken(CorpConfig.appContext);
                if (!TextUtils.isEmpty(s)) {
                    CorpConfig.PUSH_TOKEN = s;
                }
                return CorpConfig.PUSH_TOKEN;
            }
        });

        closeAndroidPDialog();
        //清除角标
        BadgeUtils.setHWBadge(0);
        CrashExceptionHandler.getInstance().uploadCrashLog();
        FrescoInit.getInstance().initialize(this);
        LeomaLogInfo.getInstance().sendTrace(LeomaLogInfo.Status.APPSTART, null);
        long estACTime = System.currentTimeMillis();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * Records the URL of each outgoing request, after its headers have been rebuilt, as a network
     * trace entry.
     */
    private void logNetWork(Request request) {
        LeomaLogInfo.getInstance().addLogAtMessageLevel(LeomaLogInfo.Status.NETWORK, request.url().toString(), null);
    }

    private void registerLifeCycle() {
        // Lifecycle callbacks arrive on the main thread, so mCount is changed from that thread
        // only.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.Instance().push(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

                // When A opens B, B starts (count 2) before A stops (count 1), so switching
                // activities never reaches 0.
                mCount++;
                if (mCount == 1) {
                    //清除角标
                    BadgeUtils.setHWBadge(0);
                    Log.e("MainApplication", "从后台到前台");
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

                mCount--;
                if (mCount == 0) {

                    CorpLog.e("MainApplication", "从前台到后台");

                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Paired with the push in onActivityCreated, so ActivityStack holds only
                // activities that have not been destroyed.
                ActivityStack.Instance().remove(activity);
            }
        });

    }

}
