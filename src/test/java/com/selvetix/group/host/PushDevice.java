package com.selvetix.group.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcel;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.HmsMessaging;
import com.huawei.hms.push.RemoteMessage;
import com.selvetix.group.config.CorpConfig;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * The phone's and the push server's part in push for the start command: the push server's
 * stand-in the run points the app at, the phone's maker with its push service app, and that
 * push service handing a message to the app. One phone per run, so the state is the run's. Used by
 * the start command (StartApp) and the tests.
 */
public final class PushDevice {

    /** The push service app each maker's phone has installed (what its push SDK and DeviceUtil check). */
    private static final String[][] MAKERS = {
            {"huawei", "HUAWEI", "com.huawei.hwid"}, {"honor", "HONOR", null}, {"xiaomi", "Xiaomi", "com.xiaomi.xmsf"},
            {"oppo", "OPPO", null}, {"vivo", "vivo", null}};
    private static String[] nextMaker;
    private static String maker;
    private static Writer server;

    private PushDevice() {
    }

    /**
     * The app's push setting points at the push server's stand-in start.sh started for the run
     * (-Dpush.server=HOST:PORT), as a build's setting would; the app reads it when push starts.
     */
    public static void pointAtServer() {
        String address = System.getProperty("push.server");
        if (address != null) {
            CorpConfig.PUSH_URL = address.substring(0, address.lastIndexOf(':'));
            CorpConfig.PUSH_PORT = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        }
    }

    /**
     * The push server sends TITLE|BODY|URI over the app's open connection: the line goes to the
     * stand-in's input (-Dpush.input, a pipe start.sh made), which sends it to its logged-in clients.
     */
    public static void push(AppHost host, String message) throws IOException {
        if (server == null) {
            String input = System.getProperty("push.input");
            if (input == null) {
                throw new IllegalStateException("no push server in this run");
            }
            server = new OutputStreamWriter(new FileOutputStream(input, true), StandardCharsets.UTF_8);
        }
        server.write(message + "\n");
        server.flush();
        host.settle();
    }

    /** The phone becomes that maker's, with its push service app, from the app's next start. */
    public static void brand(String name) {
        for (String[] m : MAKERS) {
            if (m[0].equals(name.toLowerCase(Locale.ROOT))) {
                nextMaker = m;
                return;
            }
        }
        throw new IllegalArgumentException("brand huawei|honor|xiaomi|oppo|vivo");
    }

    /** Before the app's process starts again: the phone is the maker's the last brand input named. */
    public static void newProcess(AppHost host) {
        if (nextMaker == null) {
            return;
        }
        ShadowBuild.setBrand(nextMaker[1]);
        ShadowBuild.setManufacturer(nextMaker[1]);
        // EMUI's API level, which Huawei phones (HMS) report
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", nextMaker[0].equals("huawei") ? "27" : "");
        for (String[] m : MAKERS) {
            if (m[2] != null) {
                shadowOf(host.app().getPackageManager()).removePackage(m[2]);
            }
        }
        if (nextMaker[2] != null) {
            PackageInfo service = new PackageInfo();
            service.packageName = nextMaker[2];
            service.versionCode = 60000000;
            shadowOf(host.app().getPackageManager()).installPackage(service);
        }
        maker = nextMaker[0];
        nextMaker = null;
    }

    /**
     * The phone maker's push service hands TITLE|BODY|URI to the app as its SDK does: HMS starts
     * the app's HmsMessageService with a RemoteMessage (notification part, data {"DeepLink":URI}),
     * Honor push starts the app's HonorMessageService with the data, Xiaomi's push service
     * broadcasts the arrived message to the app's MiPush receiver.
     */
    public static void vendorPush(AppHost host, String message) throws Exception {
        String[] parts = message.split("\\|", 3);
        String title = parts[0];
        String body = parts.length > 1 ? parts[1] : "";
        String uri = parts.length > 2 ? parts[2] : "";
        Intent intent;
        if ("huawei".equals(maker)) {
            // the message crosses from HMS Core's process as a parcel
            Parcel parcel = Parcel.obtain();
            parcel.writeString(new JSONObject().put("DeepLink", uri).toString());
            parcel.writeInt(1);
            for (String field : new String[]{title, body, null, null, null}) {
                parcel.writeString(field);
            }
            parcel.setDataPosition(0);
            intent = appService(host, HmsMessaging.MESSAGING_EVENT)
                    .putExtra(HmsMessageService.EXTRA_MESSAGE, RemoteMessage.CREATOR.createFromParcel(parcel));
            parcel.recycle();
            host.app().startService(intent);
        } else if ("honor".equals(maker)) {
            String data = new JSONObject().put("title", title).put("body", body).put("DeepLink", uri).toString();
            host.app().startService(appService(host, HonorPushClient.MESSAGING_EVENT).putExtra(HonorMessageService.EXTRA_DATA, data));
        } else if ("xiaomi".equals(maker)) {
            host.app().sendBroadcast(new Intent(PushMessageReceiver.MESSAGE_ARRIVED).setPackage(host.app().getPackageName())
                    .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage(title, body)));
        } else {
            throw new IllegalStateException(maker == null ? "the phone has no maker's push service (brand NAME, then restart)"
                    : "the app has no service or receiver for " + maker + " push's messages");
        }
        host.settle();
    }

    private static Intent appService(AppHost host, String action) {
        Intent intent = new Intent(action).setPackage(host.app().getPackageName());
        List<ResolveInfo> services = host.app().getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            throw new IllegalStateException("the app has no service for " + action);
        }
        return intent.setClassName(host.app().getPackageName(), services.get(0).serviceInfo.name);
    }
}
