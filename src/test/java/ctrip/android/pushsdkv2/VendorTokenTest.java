package ctrip.android.pushsdkv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.host.PushDevice;

import ctrip.android.pushsdk.PushSDKConfig;
import ctrip.android.pushsdkv2.service.MyHonorMessageService;
import ctrip.android.pushsdkv2.utils.StorageUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/**
 * On an Honor device the push client picks the Honor channel; the token Honor push delivers
 * to the app's message service is stored with the "HN_" prefix, in the brand slot, and reaches
 * the app through the token broadcast. A message a vendor's push service hands to the app
 * becomes a notification whose tap opens the message's deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorTokenTest {

    @Test
    public void vendorTokenIsStoredWithItsPrefix() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("HONOR");

        PushClient.Instance.init(PushSDKConfig.builder().setAppId("YOUR_PUSH_APP_ID").setContext(app).build());

        Intent delivery;
        do {
            delivery = shadowOf(app).getNextStartedService();
        } while (delivery != null && !MyHonorMessageService.class.getName().equals(delivery.getComponent().getClassName()));
        assertNotNull("token delivered to MyHonorMessageService", delivery);
        Robolectric.buildService(MyHonorMessageService.class, delivery).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        String stored = app.getSharedPreferences("com_pushsdk_v2_key", Context.MODE_PRIVATE).getString("token_key", "");
        assertTrue(stored, stored.startsWith(PushClient.HONOR_PREFIX) && stored.length() > 3);
        assertEquals(stored, StorageUtil.getPushToken(app));
        assertEquals(stored, CorpConfig.PUSH_TOKEN);
    }

    @Test
    public void vendorMessageBecomesNotificationForItsPage() throws Exception {
        AppHost host = new AppHost();
        PushDevice.brand("huawei");
        PushDevice.newProcess(host);
        PushDevice.vendorPush(host, "Seat|Seat 12A confirmed|https://b2c.customer.example/travel/seat");

        List<Notification> shown = shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Seat 12A confirmed", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String payload = shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra(PushClient.PUSH_PARAM_KEY);
        assertEquals("https://b2c.customer.example/travel/seat", new JSONObject(payload).getString("uri"));
    }

    @Test
    public void twoVendorMessagesEachOpenTheirOwnPage() throws Exception {
        AppHost host = new AppHost();
        PushDevice.brand("huawei");
        PushDevice.newProcess(host);
        PushDevice.vendorPush(host, "Seat|Seat 12A confirmed|https://b2c.customer.example/travel/seat");
        PushDevice.vendorPush(host, "Gate|Gate changed to B4|https://b2c.customer.example/travel/gate");

        List<Notification> shown = shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            notification.contentIntent.send();
            Intent tap = shadowOf(host.app()).getNextStartedActivity();
            String uri = new JSONObject(tap.getStringExtra(PushClient.PUSH_PARAM_KEY)).getString("uri");
            assertEquals(text, text.startsWith("Seat") ? "https://b2c.customer.example/travel/seat"
                    : "https://b2c.customer.example/travel/gate", uri);
        }
    }
}
