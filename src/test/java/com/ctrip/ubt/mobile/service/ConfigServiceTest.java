package com.ctrip.ubt.mobile.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.ctrip.ubt.collector.UbtCollector;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The SDK's config download against the collector stand-in's config path: the served properties
 * land in the SDK's settings, with the TCP host list pointing at the stand-in's TCP listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

    @Test
    public void remoteConfigIsStoredInTheSettings() throws Throwable {
        File dataDir = Files.createTempDirectory("ubt-config").toFile();
        Files.write(new File(dataDir, UbtCollector.CONFIG_FILE).toPath(), ("{\"rev\":7,\"properties\":{"
                + "\"USE_TCP\":\"100\",\"IP_LIST\":\"127.0.0.1:{TCP_PORT}\",\"EVENT_THRESHOLD_MAXREPEAT\":50,"
                + "\"DISABLED\":null}}").getBytes("UTF-8"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        UbtCollector.register(server, dataDir);
        server.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + UbtCollector.CONFIG_PATH + "?category=ubt-android";
            ConfigService config = new ConfigService(app, url);
            config.loadRemoteConfig();

            SharedPreferences settings = app.getSharedPreferences("ubt_settings", 4);
            assertEquals("7", settings.getString("rev", null));
            assertEquals("100", settings.getString("USE_TCP", null));
            assertEquals("127.0.0.1:" + UbtCollector.tcpPort(server), settings.getString("IP_LIST", null));
            assertEquals(50, config.getIntProperty("EVENT_THRESHOLD_MAXREPEAT", 200));
            assertEquals("", settings.getString("DISABLED", null));
            assertEquals("0", config.getStringProperty("DISABLED", "0"));
        } finally {
            UbtCollector.unregister(server);
            server.stop(0);
        }
    }

    @Test
    public void configLoadCanBeStartedAgainAfterItFinished() throws Exception {
        ConfigService config = new ConfigService(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/config");
        // outside the main process the load thread ends at once; each later start finds it finished
        for (int i = 0; i < 20; i++) {
            config.startLoadConfig();
            Thread.sleep(50);
        }
    }
}
