package ctrip.foundation.filedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Each DownloadThread fetches its Range slice into the shared file and reports to the listeners. */
@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {

    @Test
    public void twoThreadsFetchTheirSlices() throws Exception {
        final byte[] content = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String[] range = request.getHeader("Range").replace("bytes=", "").split("-");
                    int from = Integer.parseInt(range[0]);
                    int to = Math.min(Integer.parseInt(range[1]), content.length - 1);
                    return new MockResponse().setResponseCode(206)
                            .setBody(new Buffer().write(Arrays.copyOfRange(content, from, to + 1)));
                }
            });
            server.start();
            File file = File.createTempFile("slices", ".bin");
            FileDownloader downloader = new FileDownloader();
            final List<String> events = new ArrayList<>();
            downloader.getListener().add((key, data) -> {
                synchronized (events) {
                    events.add(key);
                }
            });
            DownloadThread first = new DownloadThread(downloader, server.url("/f").url(), file, 10, 0, 1);
            DownloadThread second = new DownloadThread(downloader, server.url("/f").url(), file, 10, 0, 2);
            first.start();
            second.start();
            first.join(10000);
            second.join(10000);

            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
            assertEquals(Arrays.asList("c_thread_download_success", "c_thread_download_success"), events);
        }
    }
}
