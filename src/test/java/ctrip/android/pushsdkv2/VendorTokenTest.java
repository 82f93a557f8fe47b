package ctrip.android.pushsdkv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selvetix.group.config.CorpConfig;

import ctrip.android.pushsdk.PushSDKConfig;
import ctrip.android.pushsdkv2.service.MyHonorMessageService;
import ctrip.android.pushsdkv2.utils.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * D1: on an Honor device the push client picks the Honor channel; the token Honor push delivers
 * to the app's message service is stored with the "HN_" prefix, in the brand slot, and reaches
 * the app through the token broadcast.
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
}
