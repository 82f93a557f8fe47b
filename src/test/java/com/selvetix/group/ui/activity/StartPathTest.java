package com.selvetix.group.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.util.BootPermissionManager;
import com.selvetix.htkjtrip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.List;

/** The app's start, the consent dialog, the first page and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    private final AppHost host = new AppHost();

    @Test
    public void processStartChoosesTheHostForThisPackage() {
        assertEquals("https://b2c.customer.example/", Config.PROD_HOST);
        assertEquals("https://b2c.customer.example/travel/", Config.LAUNCH_URL);
        assertEquals("https://b2c.customer.example/corpApi/basic/", Config.HOST_BASE_URL);
        assertNotNull(CorpConfig.appContext);
        assertFalse("consent not given yet", BootPermissionManager.isBootPermissionGranted);
    }

    @Test
    public void agreeOpensTheHomePageWhoseBridgeAnswersThePage() throws Exception {
        host.launch(LaunchActivity.class, null);
        assertTrue(host.screen().contains("Privacy Policy"));

        host.tap("common_boot_permission_positive_btn");
        assertTrue(SharedPreferenceUtils.getBoolean("boot_permission_dialog_show", false));
        assertTrue(host.top() instanceof WebViewActivity);
        assertTrue(host.screen().contains("webview: https://b2c.customer.example/travel/"));

        host.evaluated();
        Object sync = host.callPage("LeomaCore", "Invoke",
                "{\"handler\":\"AppNavigator.frame_title\",\"interAction\":2,\"callBack\":\"cb1\",\"data\":\"Orders\"}");
        assertNull(sync);
        List<String> js = host.evaluated();
        assertTrue(js.toString(), js.contains("javascript:window.Leoma.CallBack(\"cb1\",{\"status\":{\"code\":0}})"));
        assertEquals("Orders", ((TextView) host.top().findViewById(R.id.tv_title)).getText().toString());

        assertTrue((Integer) host.callPage("LeomaCore", "Width", null) > 0);
        assertTrue((Integer) host.callPage("LeomaCore", "Height", null) > 0);
        assertNotNull(host.callPage("LeomaCore", "UserAgent", null));
    }

    @Test
    public void consentLinksOpenTheAgreementPages() {
        host.launch(LaunchActivity.class, null);
        host.tapText(host.app().getString(R.string.service_agreement));
        assertTrue(host.top() instanceof SimpleWebViewActivity);
        assertTrue(host.screen().contains("webview: https://b2c.customer.example/travel/login.html#/Login/serviceAgreement"));

        host.back();
        host.tapText(host.app().getString(R.string.privacy_policy));
        assertTrue(host.screen().contains("webview: https://b2c.customer.example/travel/login.html#/Login/servicePrivacy"));
    }

    @Test
    public void refuseExitsTheApp() {
        host.launch(LaunchActivity.class, null);
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            host.tap("common_boot_permission_negative_btn");
            fail("Refuse must end the process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertFalse(SharedPreferenceUtils.getBoolean("boot_permission_dialog_show", false));
    }

    @Test
    public void aLaterStartSkipsTheDialog() {
        host.launch(LaunchActivity.class, null);
        host.tap("common_boot_permission_positive_btn");

        // the next process start reads the stored consent
        BootPermissionManager.isBootPermissionGranted = false;
        BootPermissionManager.doInitForBootPermission();
        host.launch(LaunchActivity.class, null);
        assertNull(host.dialog());
        assertTrue(host.top() instanceof WebViewActivity);
    }
}
