package com.selvetix.group.model.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.host.AppHost;
import com.selvetix.group.host.WebTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;


/** The update prompt's download goes to DownloadManager; its completion installs the APK. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

    private WebTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new WebTestServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void acceptedUpdateIsDownloadedAndInstalled() throws Exception {
        String apk = server.server.url("/download/travel-9.9.9.apk").toString();
        server.versionJson = "{\"appUpdate\":{\"versionName\":\"9.9.9\",\"downloadUrl\":\"" + apk
                + "\",\"info\":\"Version 9.9.9 is out\",\"forceUpdate\":false}}";
        server.pages.put("/download/travel-9.9.9.apk", "PK-not-really-an-apk");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots in a static cache: a new process starts without one
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        AppHost host = server.startApp();
        assertTrue(host.screen().contains("Version 9.9.9 is out"));

        host.tap("ios_confirm_positive_btn");
        DownloadManager.Request queued = ((ShadowDownloadManager) Shadow.extract(
                host.app().getSystemService(Context.DOWNLOAD_SERVICE))).getRequest(CorpConfig.downloadID);
        assertEquals(apk, ((ShadowDownloadManager.ShadowRequest) Shadow.extract(queued)).getUri().toString());

        host.external.clear();
        assertEquals(1, host.completeDownloads());
        Intent install = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.selvetix.htkjtrip.fileprovider", install.getData().getAuthority());
    }
}
