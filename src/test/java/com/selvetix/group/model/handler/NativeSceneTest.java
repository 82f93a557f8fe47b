package com.selvetix.group.model.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.selvetix.group.host.DeviceAnswers;
import com.selvetix.group.host.PhoneMedia;
import com.selvetix.group.imageloader.imagepicker.ui.ImagePickerActivity;
import com.selvetix.group.ui.widget.CorpPicExhibitionView;
import com.selvetix.htkjtrip.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/**
 * NativeScene.upload_multiple_images (the multi-image picker screen and its uploads) and
 * NativeScene.photo_gallery (the photo viewer over the page).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeSceneTest {

    private static final long WAIT = 5000;
    private DeviceAnswers device;
    private MockWebServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        device = DeviceAnswers.startApp();
        device.device(true);
        server = new MockWebServer();
        server.start();
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Camera");
        PhoneMedia.install();
        PhoneMedia.addPhoto(DeviceAnswers.picture(dir, "a.jpg", 40, 30, false));
        PhoneMedia.addPhoto(DeviceAnswers.picture(dir, "b.jpg", 300, 300, true));
        PhoneMedia.addPhoto(DeviceAnswers.picture(dir, "c.jpg", 20, 20, false));
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    private ImagePickerActivity openPicker(String callBack, int count) throws Exception {
        device.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSONObject dto = new JSONObject();
        dto.put("upload", server.url("/multi").toString());
        dto.put("tip", "Choose the receipts");
        dto.put("count", count);
        device.invoke("NativeScene.upload_multiple_images", callBack, dto);
        Activity top = device.host().top();
        assertTrue(String.valueOf(top), top instanceof ImagePickerActivity);
        final GridView grid = top.findViewById(R.id.picker_grid);
        assertTrue("the pictures were listed",
                device.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, WAIT));
        assertEquals("Choose the receipts", ((TextView) top.findViewById(R.id.picker_tip)).getText().toString());
        return (ImagePickerActivity) top;
    }

    private static void tick(Activity picker, int position) {
        GridView grid = picker.findViewById(R.id.picker_grid);
        grid.performItemClick(null, position, position);
    }

    @Test
    public void multipleImagesAreUploadedAndTheirUrlsComeBack() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"data\":\"https://files.example/m/1.jpg\"}"));
        server.enqueue(new MockResponse().setBody("{\"data\":\"https://files.example/m/2.jpg\"}"));
        ImagePickerActivity picker = openPicker("multi", 2);
        tick(picker, 0);
        tick(picker, 1);
        device.host().tap("picker_upload");

        JSONObject reply = device.awaitCallBack("multi", WAIT);
        assertEquals(0, reply.getJSONObject("status").getInt("code"));
        JSONArray urls = reply.getJSONObject("data").getJSONArray("urls");
        assertEquals(new HashSet<>(Arrays.asList("https://files.example/m/1.jpg", "https://files.example/m/2.jpg")),
                new HashSet<>(Arrays.asList(urls.getString(0), urls.getString(1))));
        assertEquals(0, reply.getJSONObject("data").getInt("failCount"));
        assertEquals(2, server.getRequestCount());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("name=\"file\""));
    }

    @Test
    public void countLimitCancelAndFailures() throws Exception {
        // No more than count pictures can be ticked.
        ImagePickerActivity picker = openPicker("limit", 1);
        tick(picker, 0);
        tick(picker, 1);
        assertEquals("You can choose up to 1 pictures", ShadowToast.getTextOfLatestToast());
        assertEquals("Upload (1/1)", ((TextView) picker.findViewById(R.id.picker_upload)).getText().toString());

        // Cancel: the page gets Cancel.
        device.host().tap("picker_cancel");
        assertEquals(100, device.awaitCallBack("limit", WAIT).getJSONObject("status").getInt("code"));

        // One upload fails: the other URL comes back with failCount 1.
        server.enqueue(new MockResponse().setBody("{\"data\":\"https://files.example/m/ok.jpg\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        picker = openPicker("partial", 3);
        tick(picker, 0);
        tick(picker, 2);
        device.host().tap("picker_upload");
        JSONObject partial = device.awaitCallBack("partial", WAIT);
        assertEquals(0, partial.getJSONObject("status").getInt("code"));
        assertEquals("https://files.example/m/ok.jpg", partial.getJSONObject("data").getJSONArray("urls").getString(0));
        assertEquals(1, partial.getJSONObject("data").getInt("failCount"));

        // Every upload fails: Fail.
        server.enqueue(new MockResponse().setResponseCode(500));
        picker = openPicker("allfail", 3);
        tick(picker, 0);
        device.host().tap("picker_upload");
        assertEquals(101, device.awaitCallBack("allfail", WAIT).getJSONObject("status").getInt("code"));
    }

    @Test
    public void aPictureThatCannotBeDecodedCountsAsFailed() throws Exception {
        // c.jpg is still listed, but its file no longer holds a picture.
        Files.write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/c.jpg").toPath(),
                "not a picture".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setBody("{\"data\":\"https://files.example/m/1.jpg\"}"));
        server.enqueue(new MockResponse().setBody("{\"data\":\"https://files.example/m/2.jpg\"}"));
        ImagePickerActivity picker = openPicker("broken", 3);
        tick(picker, 0);
        tick(picker, 1);
        tick(picker, 2);
        device.host().tap("picker_upload");

        JSONObject reply = device.awaitCallBack("broken", WAIT);
        assertEquals(0, reply.getJSONObject("status").getInt("code"));
        assertEquals(2, reply.getJSONObject("data").getJSONArray("urls").length());
        assertEquals(1, reply.getJSONObject("data").getInt("failCount"));
    }

    @Test
    public void photoGalleryShowsThePicturesOverThePage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00AA00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
        }
        JSONObject data = new JSONObject();
        data.put("picUrls", new JSONArray(Arrays.asList(server.url("/p/1.png").toString(), server.url("/p/2.png").toString())));
        data.put("currentIndex", 0);
        data.put("exhibitType", 1);
        data.put("descriptions", new JSONArray(Arrays.asList("first", "second")));
        JSONObject offset = new JSONObject();
        offset.put("left", 10);
        offset.put("top", 20);
        offset.put("width", 40);
        offset.put("height", 30);
        data.put("offset", offset);

        device.invoke("NativeScene.photo_gallery", "gallery", data);
        assertEquals(0, device.awaitCallBack("gallery", WAIT).getJSONObject("status").getInt("code"));
        final Activity page = device.host().top();
        assertTrue("the viewer is shown", device.await(() -> {
            TextView index = page.findViewById(R.id.index_label);
            return index != null && index.isShown();
        }, WAIT));
        assertEquals("1/2", ((TextView) page.findViewById(R.id.index_label)).getText().toString());
        assertEquals("first", ((TextView) page.findViewById(R.id.desc_label)).getText().toString());

        // No data: Illegal.
        device.invoke("NativeScene.photo_gallery", "empty", JSONObject.NULL);
        assertEquals(99, device.awaitCallBack("empty", WAIT).getJSONObject("status").getInt("code"));

        // The page's screen ends: the viewer built for it is let go.
        page.finish();
        device.host().settle();
        assertFalse(CorpPicExhibitionView.isShowing(null));
    }
}
