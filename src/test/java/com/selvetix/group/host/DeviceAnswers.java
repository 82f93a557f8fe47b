package com.selvetix.group.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Environment;
import android.provider.MediaStore;

import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.selvetix.group.ui.activity.LaunchActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the page bridge's pick/take/upload jobs: the page's bridge call, the
 * answer of the activity the app started for a result (as the system file picker or camera
 * would), the answer of PictureSelector's own picker screen, a refused permission prompt, and
 * picture files to pick. Used by the tests (and meant for the start command's pick input).
 */
public final class DeviceAnswers {

    /** The device clock reached so far in this run. */
    private static long uptime;

    private final AppHost host;
    /** Scripts the page received so far that have not been matched yet. */
    private final List<String> scripts = new ArrayList<>();

    public DeviceAnswers(AppHost host) {
        this.host = host;
    }

    /** Starts the app and gets past the first-run consent, ending on the web page. */
    public static DeviceAnswers startApp() {
        // The device's clock restarts with each test while the app's libraries keep their
        // static state (PictureSelector remembers its last open): the device has been up longer
        // than at any earlier test of this run.
        long now = SystemClock.elapsedRealtime();
        if (uptime + 1000 > now) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(uptime + 1000 - now));
        }
        AppHost host = new AppHost();
        host.launch(LaunchActivity.class, null);
        // The start-up request answers on another thread: wait for the page, agreeing to the
        // first-run consent when it is asked.
        long end = System.currentTimeMillis() + 20000;
        while (host.webView() == null && System.currentTimeMillis() < end) {
            if (host.dialog() != null) {
                host.tap("common_boot_permission_positive_btn");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            host.settle();
        }
        if (host.webView() == null) {
            throw new IllegalStateException("the app did not reach its web page:\n" + host.screen());
        }
        return new DeviceAnswers(host);
    }

    public AppHost host() {
        return host;
    }

    /**
     * A device with its shared storage mounted, a media player that plays any short sound it is
     * given, and with or without a camera.
     */
    public void device(boolean hasCamera) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        shadowOf(host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, hasCamera);
        shadowOf(host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, hasCamera);
        if (!hasCamera) {
            ShadowCamera.clearCameraInfo();
        } else if (Camera.getNumberOfCameras() == 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
        }
    }

    /** Grants runtime permissions as a user who said yes earlier would have. */
    public void grant(String... permissions) {
        shadowOf(host.app()).grantPermissions(permissions);
    }

    /**
     * The page's asynchronous bridge call: LeomaCore.Invoke with interAction 2. A second passes
     * first, as between a user's taps (PictureSelector ignores a second open within 600 ms).
     */
    public Object invoke(String handler, String callBack, Object data) throws Exception {
        aSecondPasses();
        JSONObject call = new JSONObject();
        call.put("handler", handler);
        call.put("interAction", 2);
        call.put("callBack", callBack);
        call.put("data", data);
        return host.callPage("LeomaCore", "Invoke", call.toString());
    }

    private static void aSecondPasses() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        uptime = Math.max(uptime, SystemClock.elapsedRealtime());
    }

    /** The user taps the view with that id, a second after the last thing they did. */
    public void tap(String idName) {
        aSecondPasses();
        host.tap(idName);
    }

    /** Scripts the page received (taken, so later calls see only newer ones). */
    public List<String> takeScripts() {
        collect();
        List<String> taken = new ArrayList<>(scripts);
        scripts.clear();
        return taken;
    }

    private void collect() {
        scripts.addAll(host.evaluated());
    }

    /**
     * Waits (at most timeoutMs, settling the main looper) for the reply the page gets through
     * window.Leoma.CallBack("callBack", {...}); null when none came.
     */
    public JSONObject awaitCallBack(String callBack, long timeoutMs) throws Exception {
        String prefix = "window.Leoma.CallBack(\"" + callBack + "\",";
        String script = awaitScript(prefix, timeoutMs);
        if (script == null) {
            return null;
        }
        String body = script.substring(script.indexOf(prefix) + prefix.length(), script.lastIndexOf(')'));
        return new JSONObject(body);
    }

    /** Waits (at most timeoutMs, settling the main looper) until the condition holds. */
    public boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long wallEnd = System.currentTimeMillis() + timeoutMs;
        while (true) {
            host.settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > wallEnd) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a script the page gets that contains the text; null when none came in time. */
    public String awaitScript(String contains, long timeoutMs) throws InterruptedException {
        long wallEnd = System.currentTimeMillis() + timeoutMs;
        while (true) {
            host.settle();
            collect();
            for (int i = 0; i < scripts.size(); i++) {
                if (scripts.get(i).contains(contains)) {
                    return scripts.remove(i);
                }
            }
            if (System.currentTimeMillis() > wallEnd) {
                return null;
            }
            Thread.sleep(20);
        }
    }

    /**
     * The start command's one input for these jobs ("pick PATH", or "pick" to cancel): answers
     * what the app is waiting for with the file: a camera it started for a result (takePhoto),
     * PictureSelector's screen when that is on top, else the newest activity started for a result
     * (system file picker).
     */
    public void pick(File file) throws IOException {
        Activity top = host.top();
        ShadowActivity.IntentForResult asked = shadowOf(top).peekNextStartedActivityForResult();
        if (asked != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())) {
            takePhoto(file);
        } else if (top instanceof PictureSelectorSupporterActivity || top instanceof PictureSelectorTransparentActivity) {
            answerPictureSelector(file);
        } else {
            answerForResult(file == null ? null : Uri.fromFile(file));
        }
    }

    /**
     * The camera the top screen started for a result takes the photo at PATH (or is left without
     * one, when file is null): as a camera app, it writes the photo to the request's output Uri
     * through the ContentResolver and answers RESULT_OK.
     */
    public void takePhoto(File file) throws IOException {
        Activity top = host.top();
        ShadowActivity.IntentForResult request = shadowOf(top).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (file != null && output != null) {
            try (java.io.OutputStream out = host.app().getContentResolver().openOutputStream(output)) {
                java.nio.file.Files.copy(file.toPath(), out);
            }
        }
        shadowOf(top).receiveResult(request.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        host.settle();
    }

    /**
     * Answers the newest activity the top screen started for a result: RESULT_OK with the given
     * Uri as its data, as the system file picker does, or RESULT_CANCELED when uri is null.
     */
    public Intent answerForResult(Uri uri) {
        Activity top = host.top();
        ShadowActivity.IntentForResult request = shadowOf(top).getNextStartedActivityForResult();
        if (request == null) {
            throw new IllegalStateException("nothing was started for a result");
        }
        Intent data = uri == null ? null : new Intent().setData(uri);
        shadowOf(top).receiveResult(request.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        host.settle();
        return request.intent;
    }

    /**
     * Answers PictureSelector's picker screen as it does when the user picks the file (or
     * cancels, when file is null): its result listener is called and the screen closes.
     */
    public void answerPictureSelector(File file) {
        SelectorConfig config = SelectorProviders.getInstance().getSelectorConfig();
        OnResultCallbackListener<LocalMedia> listener = config == null ? null : config.onResultCallListener;
        if (listener == null) {
            throw new IllegalStateException("PictureSelector was not opened");
        }
        Activity top = host.top();
        if (top instanceof PictureSelectorSupporterActivity || top instanceof PictureSelectorTransparentActivity) {
            top.finish();
        }
        if (file == null) {
            listener.onCancel();
        } else {
            LocalMedia media = LocalMedia.create();
            media.setPath(file.getAbsolutePath());
            media.setRealPath(file.getAbsolutePath());
            media.setMimeType("image/jpeg");
            ArrayList<LocalMedia> result = new ArrayList<>();
            result.add(media);
            listener.onResult(result);
        }
        host.settle();
    }

    /** Refuses the permission prompt the top screen shows. */
    public void denyPermissions() {
        answerPermissions(false);
    }

    /**
     * Answers the runtime permission prompt the top screen shows as the system's dialog does: the
     * requested permissions are granted (or denied), then the requesting activity gets
     * onRequestPermissionsResult with the request code (and hands it to its fragment), through
     * the activity result the system's prompt sends.
     */
    public void answerPermissions(boolean allow) {
        Activity top = host.top();
        ShadowActivity.PermissionsRequest request = host.permissionPrompt();
        if (request == null) {
            throw new IllegalStateException("no permission was asked for");
        }
        host.answeredPrompts.add(request);
        if (allow) {
            shadowOf(host.app()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(host.app()).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // the system's prompt answers as an activity result (which also ends the activity's pending request)
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        host.settle();
    }

    /** Writes a JPEG picture: small ones are one colour, big ones noise (so they stay big). */
    public static File picture(File dir, String name, int width, int height, boolean noise) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (noise) {
            Random random = new Random(42);
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } else {
            bitmap.eraseColor(0xFF3366CC);
        }
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
