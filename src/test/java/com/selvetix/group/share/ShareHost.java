package com.selvetix.group.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetix.group.host.PhoneApps;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The device around the share tests: a loopback server that serves the page's share image, the
 * activity the page runs in, the other apps (installed in Robolectric's package manager) and their
 * answers, and a listener that records what the app reports.
 */
class ShareHost {
    static final String WECHAT = PhoneApps.WECHAT;
    static final String QQ = PhoneApps.QQ;
    static final String WECOM = PhoneApps.WECOM;
    static final String WEIBO = PhoneApps.WEIBO;

    final MockWebServer server = new MockWebServer();
    final Application app = RuntimeEnvironment.getApplication();
    final Recorder results = new Recorder();
    Activity page;

    void start() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final byte[] png = Files.readAllBytes(new File("src/main/res/drawable/icon_share_sdk_qq.png").toPath());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
            }
        });
        server.start();
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    void stop() throws IOException {
        server.shutdown();
    }

    /** The picture the page asks to share, on the loopback server. */
    String imageUrl() {
        return server.url("/share/picture.png").toString();
    }

    /** The page the share points to (only carried as text; nothing fetches it). */
    String pageUrl() {
        return server.url("/travel/offer.html").toString();
    }

    /** A page's share content, with its picture already fetched as the app does before a share. */
    ShareModel content() throws Exception {
        final ShareModel model = new ShareModel("Spring offer", "Fly for less. ", pageUrl(), imageUrl());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return model.getBitMap() != null;
            }
        });
        return model;
    }

    void install(String packageName) throws Exception {
        PhoneApps.install(packageName);
    }

    /** WeChat's answer to a share, as WeChat sends it to the app's <package>.wxapi.WXEntryActivity. */
    Intent weChatAnswer(BaseResp resp) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity"));
        intent.putExtras(bundle);
        String content = "weixin://sendresp";
        int sdkVersion = 638067200;
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", sdkVersion);
        intent.putExtra("_mmessage_appPackage", WECHAT);
        Method checksum = Class.forName("com.tencent.mm.opensdk.channel.a.b")
                .getMethod("a", String.class, int.class, String.class);
        intent.putExtra("_mmessage_checksum", (byte[]) checksum.invoke(null, content, sdkVersion, WECHAT));
        return intent;
    }

    /** The next activity the app started (from any thread), waiting for background senders. */
    Intent nextStarted() throws Exception {
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = shadowOf(app).getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads go on meanwhile). */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Text of the last toast the app showed (ShareUtil's toasts carry a custom view). */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        TextView text = toast.getView().findViewById(com.selvetix.htkjtrip.share.R.id.toast_message);
        return text.getText().toString();
    }

    static class Recorder implements ShareManager.CTShareResultListener {
        final List<String> calls = new ArrayList<>();
        ShareResult result;
        ShareType type;
        String message;

        @Override
        public void onShareResultBlock(ShareResult shareResult, ShareType shareType, String message) {
            calls.add(shareResult + "/" + shareType);
            this.result = shareResult;
            this.type = shareType;
            this.message = message;
        }
    }
}
