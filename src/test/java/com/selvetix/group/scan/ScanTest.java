package com.selvetix.group.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvetix.group.host.DeviceAnswers;
import com.selvetix.htkjtrip.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * H5CommonPlugin.scan with ScanActivity: the page opens the scanner, the user picks a
 * picture of a QR code from the album, and the page's callback gets the code's text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

    private static final long WAIT = 5000;
    private DeviceAnswers device;

    @Before
    public void setUp() throws Exception {
        device = DeviceAnswers.startApp();
    }

    private static File qrPicture(String text, String name) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static JSONObject params(String callback, boolean onlyFromCamera) throws Exception {
        JSONObject params = new JSONObject();
        params.put("scanCallback", callback);
        params.put("onlyFromCamera", onlyFromCamera);
        return params;
    }

    private static JSONObject argument(String script, String callback) throws Exception {
        assertNotNull("the page's callback was called", script);
        String body = script.substring(script.indexOf(callback + "(") + callback.length() + 1, script.lastIndexOf(')'));
        return new JSONObject(body);
    }

    @Test
    public void albumPictureOfQrCodeGoesToThePageCallback() throws Exception {
        device.device(true);
        device.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File qr = qrPicture("https://pay.example/order/123", "qr.png");

        device.host().callPage("H5CommonPlugin", "scan", params("onScanned", false).toString());
        Activity scan = device.host().top();
        assertTrue(String.valueOf(scan), scan instanceof ScanActivity);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.iv_album).getVisibility());

        device.tap("iv_album");
        device.answerPictureSelector(qr);

        JSONObject result = argument(device.awaitScript("onScanned(", WAIT), "onScanned");
        assertEquals(100, result.getInt("resultCode"));
        assertEquals("https://pay.example/order/123", result.getString("resultData"));
        assertTrue("the scanner closes", device.await(() -> !(device.host().top() instanceof ScanActivity), WAIT));
    }

    @Test
    public void scannerScreenAndItsErrorPaths() throws Exception {
        // Camera only: no album button; the flashlight toggles its icon state.
        device.device(true);
        device.grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.host().callPage("H5CommonPlugin", "scan", params("onCam", true).toString());
        ScanActivity scan = (ScanActivity) device.host().top();
        assertEquals(View.GONE, scan.findViewById(R.id.iv_album).getVisibility());
        device.host().tap("iv_flashlight");
        assertTrue(scan.flashlightOn);
        device.host().tap("iv_flashlight");
        assertFalse(scan.flashlightOn);

        device.host().tap("iv_close");
        assertFalse(device.host().top() instanceof ScanActivity);

        // No camera on the device: the page gets resultCode 101 and the user a tip.
        device.device(false);
        device.host().callPage("H5CommonPlugin", "scan", params("onNoCamera", true).toString());
        assertEquals("请扫描商家二维码", ShadowToast.getTextOfLatestToast());
        device.host().tap("iv_close");
        JSONObject error = argument(device.awaitScript("onNoCamera(", WAIT), "onNoCamera");
        assertEquals(101, error.getInt("resultCode"));

        // Permissions refused: resultCode 101 and no scanner.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        device.host().callPage("H5CommonPlugin", "scan", params("onDenied", false).toString());
        device.denyPermissions();
        JSONObject denied = argument(device.awaitScript("onDenied(", WAIT), "onDenied");
        assertEquals(101, denied.getInt("resultCode"));
        assertFalse(device.host().top() instanceof ScanActivity);
    }
}
