package com.selvetix.group.corpfoundation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.logger.LogInfo;
import com.selvetix.group.model.exception.CrashExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * A crash is written to files/CrashLog as a serialized LogInfo (IOUtils.readBytes) and read
 * back at the next start (IOUtils.readObjectFromSD); only files that read back are deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IOUtilsCrashFileTest {

    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void setUp() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Application app = RuntimeEnvironment.getApplication();
        CorpConfig.appContext = app;
        CorpContextHolder.setApplication(app);
        CorpContextHolder.setContext(app);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void crashFileRoundTripsAndIsRemovedAfterReading() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CrashExceptionHandler handler = CrashExceptionHandler.getInstance();
        handler.init(app);
        File dir = new File(app.getFilesDir(), "CrashLog");

        Method process = CrashExceptionHandler.class.getDeclaredMethod("processException", Throwable.class);
        process.setAccessible(true);
        assertTrue((Boolean) process.invoke(handler, new IllegalStateException("boom")));
        File crash = waitForFile(dir);
        assertNotNull("crash file written", crash);

        LogInfo info = (LogInfo) IOUtils.readObjectFromSD(crash);
        assertNotNull(info);
        assertEquals(LogInfo.Level.FATAL.toString(), info.getLevel());
        assertTrue(info.getValue().contains("boom"));

        File junk = new File(dir, "junk.txt");
        FileOutputStream out = new FileOutputStream(junk);
        out.write("not a crash log".getBytes("UTF-8"));
        out.close();
        assertNull(IOUtils.readObjectFromSD(junk));

        handler.uploadCrashLog();
        long end = System.currentTimeMillis() + 5000;
        while (crash.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("read crash file deleted", crash.exists());
        assertTrue("unreadable file kept", junk.exists());
    }

    private static File waitForFile(File dir) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0 && files[0].length() > 0) {
                Thread.sleep(100);
                return files[0];
            }
            Thread.sleep(20);
        }
        return null;
    }
}
