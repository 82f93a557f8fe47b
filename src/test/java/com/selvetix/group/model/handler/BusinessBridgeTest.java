package com.selvetix.group.model.handler;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.permission.PermissionActivity;
import com.selvetix.group.host.TestContactsProvider;
import com.selvetix.group.ui.activity.BaseCorpActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.selvetix.group.model.handler.BridgeCalls.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Business.*, CorpCRN.make_call and NativeComponent.open_file
 * as a page calls them through LeomaCore.Invoke, with the permission screen between.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessBridgeTest {
    private BridgeCalls bridge;
    private Application app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        bridge = new BridgeCalls();
        app = RuntimeEnvironment.getApplication();
        TestContactsProvider.install();
        TestContactsProvider.add("Ann Lee", "138 0000 1111", "ann@example.org");
        TestContactsProvider.add("张伟", "021-5555-0000", null);
        TestContactsProvider.add("Bob Stone", "+86 139 0000 2222", null);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Takes a finished activity off the app's activity stack, as the system does. */
    private void destroy(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                controllers.remove(controller);
                return;
            }
        }
    }

    private void grantContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void openUrlStartsTheBrowserChooser() throws Exception {
        bridge.sync("Business.open_url", "\"www.example.org/fare?id=1\"");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // No scheme: the home page's scheme is put in front.
        assertEquals(CorpEngine.homeLocation().getScheme() + "://www.example.org/fare?id=1", view.getDataString());

        assertEquals(99, code(bridge.async("Business.open_url", "\"\"")));
    }

    @Test
    public void makeCallAndOpenFileStartTheirApps() throws Exception {
        start(BaseCorpActivity.class, null);
        assertEquals(0, code(bridge.async("CorpCRN.make_call", "\"10086\"")));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        assertEquals(0, code(bridge.async("NativeComponent.open_file", "\"content://files.example/ticket.pdf\"")));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://files.example/ticket.pdf", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(99, code(bridge.async("NativeComponent.open_file", "null")));
    }

    @Test
    public void deviceContactsAsksForPermissionThenGroupsContactsByInitial() throws Exception {
        start(BaseCorpActivity.class, null);
        String call = bridge.send("Business.device_contacts", "null");
        // Without the permissions the permission screen is started first.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());

        grantContacts();
        start(PermissionActivity.class, ask);
        JSONObject reply = bridge.awaitReply(call, 5000);
        assertNotNull(reply);
        assertEquals(0, code(reply));
        JSONObject groups = reply.getJSONObject("data");
        assertEquals("Ann Lee♀13800001111♀ann@example.org♂", groups.getString("A"));
        assertEquals("Bob Stone♀+8613900002222♀♂", groups.getString("B"));
        assertEquals("张伟♀02155550000♀♂", groups.getString("Z"));
    }

    @Test
    public void deviceContactsAlsoListsSimContactsThatHaveNoEmail() throws Exception {
        // the SIM card numbers its entries apart from the phone: its first _id is the phone's first contact id too
        TestContactsProvider.addToSim("Carl Wu", "137 0000 3333");
        start(BaseCorpActivity.class, null);
        grantContacts();
        JSONObject reply = bridge.awaitReply(bridge.send("Business.device_contacts", "null"), 5000);
        assertNotNull(reply);
        JSONObject groups = reply.getJSONObject("data");
        assertEquals("Ann Lee♀13800001111♀ann@example.org♂", groups.getString("A"));
        assertEquals("Carl Wu♀13700003333♀♂", groups.getString("C"));
    }

    @Test
    public void systemContactsAnswersThePickedContactOrItsRefusal() throws Exception {
        BaseCorpActivity activity = start(BaseCorpActivity.class, null);
        // Refused on the permission screen -> Deny.
        String refused = bridge.send("Business.system_contacts", "null");
        Intent ask = shadowOf(app).getNextStartedActivity();
        PermissionActivity permissionActivity = start(PermissionActivity.class, ask);
        ShadowActivity.PermissionsRequest request = shadowOf(permissionActivity).getLastRequestedPermission();
        permissionActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(102, code(bridge.awaitReply(refused, 5000)));
        assertTrue(permissionActivity.isFinishing());
        destroy(permissionActivity);

        // Granted -> the system picker; the picked contact comes back with all its numbers.
        grantContacts();
        String picked = bridge.send("Business.system_contacts", "null");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        JSONObject reply = bridge.awaitReply(picked, 5000);
        assertEquals(0, code(reply));
        assertEquals("Ann Lee", reply.getJSONObject("data").getString("name"));
        JSONArray numbers = reply.getJSONObject("data").getJSONArray("phoneNumbers");
        assertEquals("138 0000 1111", numbers.getString(0));
    }

    @Test
    public void appTerminateAsksBeforeExiting() {
        start(BaseCorpActivity.class, null);
        bridge.sync("Business.app_terminate", "null");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
