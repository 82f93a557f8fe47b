package ctrip.android.pushsdk;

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
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.ui.activity.PushReceiveActivity;
import com.selvetix.group.ui.activity.WebViewActivity;
import com.selvetix.group.util.BootPermissionManager;
import com.selvetix.standin.push.PushServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;

/**
 * The app starts push when the user agrees at first start; a message
 * the push server stand-in sends over a real loopback socket is acknowledged, shown as a
 * notification by MyPushReceiver, and its tap opens the message's page in WebViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {

    private PushServer server;

    @After
    public void tearDown() {
        PushSDK.getInstance().stopPush();
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void pushedMessageBecomesNotificationThatOpensItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new PushServer(InetAddress.getByName("127.0.0.1"), 0, 1);
        CorpConfig.PUSH_URL = "127.0.0.1";
        CorpConfig.PUSH_PORT = server.getPort();

        BootPermissionManager.onBootPermissionGranted();

        String uri = "https://b2c.customer.example/travel/order/42";
        String mid = server.push("Trip", "Your trip was approved", PushServer.uriExt(uri));
        assertTrue("message acknowledged", server.awaitAck(mid, 10000));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        for (int i = 0; i < 250 && shown.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            shown = shadowOf(nm).getAllNotifications();
        }
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Your trip was approved", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushReceiveActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(PushReceiveActivity.class, tap).create();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page;
        do {
            page = shadowOf(app).getNextStartedActivity();
        } while (page != null && (page.getComponent() == null
                || !WebViewActivity.class.getName().equals(page.getComponent().getClassName())));
        assertNotNull("WebViewActivity opened", page);
        InitFrame pageData = (InitFrame) page.getSerializableExtra("pageData");
        assertEquals(uri, pageData.getFrame().getSite());

        // The channel keeps alive: the server is told to expect a heartbeat every second.
        for (int i = 0; i < 150 && server.getHeartbeatCount() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue("heartbeat answered", server.getHeartbeatCount() > 0);
    }

    @Test
    public void messagesWithAndWithoutLinkBothOpenFromTheirNotifications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uri = "https://b2c.customer.example/travel/order/7";
        app.sendBroadcast(new Intent(PushSDK.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushSDK.PARAM_PUSH_MSG_BODY, "Order 7 approved")
                .putExtra(PushSDK.PARAM_PUSH_MSG_EXT, "{\"uri\":\"" + uri + "\"}"));
        app.sendBroadcast(new Intent(PushSDK.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushSDK.PARAM_PUSH_MSG_BODY, "Office closed on Friday"));
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            notification.contentIntent.send();
            Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals(text, text.startsWith("Order") ? uri : null, tap.getStringExtra("uri"));
        }
    }
}
