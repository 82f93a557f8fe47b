package com.selvetix.group.model.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvetix.group.corpfoundation.per.PermissionRecordManager;
import com.selvetix.group.corpfoundation.utils.SpUtils;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.host.DeviceAnswers;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.ui.activity.SimpleWebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * DeviceApp.location_analysis (AMapLocationHandler) as the page calls it: the position the
 * device holds comes back to the page, through the GPS check, the location permission
 * (corpfoundation.per with RxPermissions), the three-minute cache and AMap's one-shot fix.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationAnalysisTest {

    private static final long WAIT = 5000;
    private static final String HANDLER = "DeviceApp.location_analysis";
    private static final int SUCCESS = 0, FAIL = 101, DENY = 102;

    private DeviceAnswers device;
    private AppHost host;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // The Leoma singleton (and its one handler per name) would otherwise outlive the test's app.
        ReflectionHelpers.setStaticField(Leoma.class, "instance", null);
        // A page of the app (a web activity with the bridge), opened directly.
        host = new AppHost();
        host.launch(SimpleWebViewActivity.class, new Intent(host.app(), SimpleWebViewActivity.class)
                .putExtra(SimpleWebViewActivity.LOAD_URL, "about:blank"));
        device = new DeviceAnswers(host);
        locations = shadowOf((LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Refusals are remembered by a process-wide singleton.
        PermissionRecordManager.Companion.getInstance().removeRefusePermission(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionRecordManager.Companion.getInstance().removeRefusePermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        ReflectionHelpers.setStaticField(Leoma.class, "instance", null);
    }

    private void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private JSONObject ask(String callBack, boolean showTips) throws Exception {
        device.invoke(HANDLER, callBack, new JSONObject().put("showTips", showTips));
        JSONObject reply = device.awaitCallBack(callBack, WAIT);
        assertNotNull("the page got no answer for " + callBack, reply);
        return reply;
    }

    private static int code(JSONObject reply) throws Exception {
        return reply.getJSONObject("status").getInt("code");
    }

    /** The position in a Success answer (the handler hands the page a JSON text). */
    private static JSONObject position(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), SUCCESS, code(reply));
        return new JSONObject(reply.getString("data"));
    }

    @Test
    public void pageGetsThePositionTheDeviceHolds() throws Exception {
        device.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        deviceAt(31.2304, 121.4737);

        JSONObject position = position(ask("loc", true));

        assertEquals(31.2304, position.getDouble("latitude"), 1e-9);
        assertEquals(121.4737, position.getDouble("longitude"), 1e-9);
        assertEquals(12.0, position.getDouble("accuracy"), 1e-6);
        assertTrue(position.has("city"));
        assertTrue(position.has("address"));
    }

    @Test
    public void gpsOffAnswersDenyAndTheTipsDialogLeadsToTheSettingsAndBack() throws Exception {
        device.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        deviceAt(22.5431, 114.0579);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // Without showTips: Deny and nothing on screen.
        assertEquals(DENY, code(ask("quiet", false)));
        assertNull(host.dialog());

        // With showTips: Deny, and the dialog about the location service.
        assertEquals(DENY, code(ask("tips", true)));
        Dialog dialog = host.dialog();
        assertNotNull(dialog);
        String expected = host.app().getString(com.selvetix.htkjtrip.R.string.dialog_not_open_gps_tips);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(expected));

        // The user opens the location settings, turns GPS on and comes back: the call is run again.
        host.tap("ios_confirm_positive_btn");
        Activity top = host.top();
        ShadowActivity.IntentForResult settings = shadowOf(top).peekNextStartedActivityForResult();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1002, settings.requestCode);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.answerForResult(null);

        JSONObject position = position(device.awaitCallBack("tips", WAIT));
        assertEquals(22.5431, position.getDouble("latitude"), 1e-9);
        assertEquals(114.0579, position.getDouble("longitude"), 1e-9);
    }

    @Test
    public void permissionPromptRefusedAnswersDenyThenTheRejectDialogInsteadOfAPrompt() throws Exception {
        deviceAt(39.9042, 116.4074);

        device.invoke(HANDLER, "first", new JSONObject().put("showTips", true));
        host.settle();
        // The system prompt asks for both location permissions.
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.top()).getLastRequestedPermission();
        assertNotNull("no permission prompt", prompt);
        assertEquals(2, prompt.requestedPermissions.length);
        device.denyPermissions();
        assertEquals(DENY, code(device.awaitCallBack("first", WAIT)));

        // Asked again in this run: no new prompt, Deny, and the dialog pointing to the app's settings.
        ReflectionHelpers.setField(shadowOf(host.top()), "lastRequestedPermission", null);
        assertEquals(DENY, code(ask("second", true)));
        assertNull(shadowOf(host.top()).getLastRequestedPermission());
        host.tap("tv_agree");
        Intent appSettings = host.external.get(host.external.size() - 1);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", appSettings.getAction());
        assertEquals("package:" + host.app().getPackageName(), appSettings.getData().toString());
    }

    @Test
    public void permissionPromptGrantedAnswersThePosition() throws Exception {
        deviceAt(30.5728, 104.0668);

        device.invoke(HANDLER, "granted", new JSONObject().put("showTips", true));
        host.settle();
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.top()).getLastRequestedPermission();
        assertNotNull("no permission prompt", prompt);
        device.grant(prompt.requestedPermissions);
        int[] results = new int[prompt.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        host.top().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
        host.settle();

        JSONObject position = position(device.awaitCallBack("granted", WAIT));
        assertEquals(30.5728, position.getDouble("latitude"), 1e-9);
        assertEquals(104.0668, position.getDouble("longitude"), 1e-9);
    }

    @Test
    public void aFixIsReusedForThreeMinutes() throws Exception {
        device.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        deviceAt(31.2304, 121.4737);
        assertEquals(31.2304, position(ask("one", true)).getDouble("latitude"), 1e-9);

        // The device moves; within three minutes the page still gets the cached fix.
        deviceAt(23.1291, 113.2644);
        assertEquals(31.2304, position(ask("two", true)).getDouble("latitude"), 1e-9);

        // A fix older than three minutes is not used.
        SpUtils.getInstance().encode("cache_time", System.currentTimeMillis() - 3 * 60 * 1000 - 1000);
        JSONObject fresh = position(ask("three", true));
        assertEquals(23.1291, fresh.getDouble("latitude"), 1e-9);
        assertEquals(113.2644, fresh.getDouble("longitude"), 1e-9);
    }

    @Test
    public void noFixAnswersFail() throws Exception {
        device.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        assertEquals(FAIL, code(ask("nofix", true)));
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
