package com.selvetix.group.model.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.util.Base64;

import com.selvetix.group.host.DeviceAnswers;
import com.selvetix.group.host.PhoneApps;
import com.selvetix.group.host.PhoneMedia;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * NativeScene.image_picker: the page asks for a picture, PictureSelector's screen answers
 * with a file, and the page gets it back as a base64 data URL or as the upload server's reply.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    private static final long WAIT = 5000;
    private DeviceAnswers device;
    private File small;
    private File big;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        device = DeviceAnswers.startApp();
        device.device(true);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        small = DeviceAnswers.picture(dir, "small.jpg", 40, 30, false);
        big = DeviceAnswers.picture(dir, "big.jpg", 600, 600, true);
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    private static JSONObject option(Object... keyValues) throws Exception {
        JSONObject option = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            option.put((String) keyValues[i], keyValues[i + 1]);
        }
        return option;
    }

    @Test
    public void galleryPictureComesBackAsBase64DataUrl() throws Exception {
        device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        device.invoke("NativeScene.image_picker", "pick1", option("source", 2, "quality", 80));
        device.answerPictureSelector(small);

        JSONObject reply = device.awaitCallBack("pick1", WAIT);
        assertEquals(0, reply.getJSONObject("status").getInt("code"));
        String url = reply.getString("data");
        assertTrue(url, url.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(url.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        // A JPEG starts with the SOI marker FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void sizeRules() throws Exception {
        device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        long bigKb = big.length() / 1024;
        assertTrue("the big picture must be over 2 KB", bigKb > 2);

        // Over the page's limit: a toast with its text and a Cancel.
        device.invoke("NativeScene.image_picker", "over", option("source", 2, "fileSize", 2, "errTips", "too big"));
        device.answerPictureSelector(big);
        assertEquals(100, device.awaitCallBack("over", WAIT).getJSONObject("status").getInt("code"));
        assertEquals("too big", ShadowToast.getTextOfLatestToast());

        // Within the limit.
        device.invoke("NativeScene.image_picker", "within", option("source", 2, "fileSize", bigKb + 1));
        device.answerPictureSelector(big);
        assertEquals(0, device.awaitCallBack("within", WAIT).getJSONObject("status").getInt("code"));

        // No limit given: any size is taken.
        device.invoke("NativeScene.image_picker", "nolimit", option("source", 2));
        device.answerPictureSelector(big);
        assertEquals(0, device.awaitCallBack("nolimit", WAIT).getJSONObject("status").getInt("code"));

        // Resize to the page's size: the data URL holds a picture of that size.
        device.invoke("NativeScene.image_picker", "sized", option("source", 2, "size", option("width", 20, "height", 10)));
        device.answerPictureSelector(big);
        String url = device.awaitCallBack("sized", WAIT).getString("data");
        byte[] jpeg = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        assertEquals(20, opts.outWidth);
        assertEquals(10, opts.outHeight);
    }

    @Test
    public void uploadedPictureComesBackAsServerUrl() throws Exception {
        device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        server.enqueue(new MockResponse().setBody("{\"data\":\"https://files.example/p/1.jpg\"}"));
        device.invoke("NativeScene.image_picker", "up", option("source", 2,
                "upload", server.url("/upload").toString(), "thirdPartyExtraData", option("bizId", "42")));
        device.answerPictureSelector(small);

        JSONObject reply = device.awaitCallBack("up", WAIT);
        assertEquals(0, reply.getJSONObject("status").getInt("code"));
        assertEquals("https://files.example/p/1.jpg", reply.getString("data"));
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/upload", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"file\""));
        assertTrue(body.contains("name=\"bizId\""));
    }

    @Test
    public void uploadFailureRepliesFail() throws Exception {
        device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        server.enqueue(new MockResponse().setResponseCode(500));
        device.invoke("NativeScene.image_picker", "upfail", option("source", 2, "upload", server.url("/upload").toString()));
        device.answerPictureSelector(small);

        assertEquals(101, device.awaitCallBack("upfail", WAIT).getJSONObject("status").getInt("code"));
    }

    @Test
    public void cancelAndDeny() throws Exception {
        // The permission prompt refused: Deny, and no picker opens.
        device.invoke("NativeScene.image_picker", "denied", option("source", 2));
        device.denyPermissions();
        assertEquals(102, device.awaitCallBack("denied", WAIT).getJSONObject("status").getInt("code"));

        device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Leaving the gallery without a picture is answered as Deny.
        device.invoke("NativeScene.image_picker", "gallerycancel", option("source", 2));
        device.answerPictureSelector(null);
        assertEquals(102, device.awaitCallBack("gallerycancel", WAIT).getJSONObject("status").getInt("code"));

        // No camera on the device: Error with errorType 100.
        device.device(false);
        device.invoke("NativeScene.image_picker", "nocamera", option("source", 1));
        JSONObject error = device.awaitCallBack("nocamera", WAIT);
        assertEquals(103, error.getJSONObject("status").getInt("code"));
        assertEquals(100, error.getJSONObject("data").getInt("errorType"));
        device.device(true);

        // Leaving the camera without a photo is answered as Cancel.
        PhoneApps.everyPhone(); // the camera app
        PhoneMedia.install(); // where its photo goes
        device.invoke("NativeScene.image_picker", "cameracancel", option("source", 1));
        device.pick(null);
        JSONObject reply = device.awaitCallBack("cameracancel", WAIT);
        assertEquals(100, reply.getJSONObject("status").getInt("code"));
        assertNull(reply.opt("data"));

        // The camera takes the photo: it writes it to the output Uri and the page gets it.
        device.invoke("NativeScene.image_picker", "camera", option("source", 1, "fileSize", 5000));
        device.pick(small);
        assertTrue(device.awaitCallBack("camera", WAIT).getString("data").startsWith("data:image/jpeg;base64,"));
    }
}
