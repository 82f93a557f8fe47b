package com.selvetix.group.model.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvetix.group.host.AppHost;
import com.selvetix.group.ui.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A crash writes its log under files/CrashLog and ends the process; the next start handles it. */
@RunWith(RobolectricTestRunner.class)
public class CrashRunTest {

    private static File[] waitFor(File dir, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        File[] files = dir.listFiles();
        while ((files == null ? 0 : files.length) != count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            files = dir.listFiles();
        }
        return files;
    }

    @Test
    public void aCrashIsWrittenAndTheNextStartHandlesIt() throws Exception {
        AppHost host = new AppHost();
        host.launch(LaunchActivity.class, null);
        host.tap("common_boot_permission_positive_btn");
        assertEquals("the app ended its process (exit 10)", host.crash("Boom in the page"));
        assertNull(host.top());

        File dir = new File(host.app().getFilesDir(), "CrashLog");
        File[] logs = waitFor(dir, 1);
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith(".txt"));

        host.restart(LaunchActivity.class, null);
        assertEquals(0, waitFor(dir, 0).length);
    }
}
