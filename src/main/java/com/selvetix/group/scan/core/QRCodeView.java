package com.selvetix.group.scan.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A camera preview that looks for a code in the preview frames, with the scan box drawn over it.
 * Frames are taken one at a time while spotting is on and decoded off the main thread; the first
 * code found goes to the delegate on the main thread. Subclasses do the decoding.
 * Uses the back camera through android.hardware.Camera.
 */
public abstract class QRCodeView extends RelativeLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Told about the scanner's results, on the main thread.
     */
    public interface Delegate {
        /**
         * A code was found in a frame or in an image file; null when an image file held none.
         */
        void onScanQRCodeSuccess(String result);

        /**
         * The preview turned dark (true) or bright again (false).
         */
        void onCameraAmbientBrightnessChanged(boolean isDark);

        /**
         * The camera could not be opened.
         */
        void onScanQRCodeOpenCameraError();
    }

    /** Average frame luminance under which the scene counts as dark. */
    private static final int DARK_THRESHOLD = 60;
    /** Least time between two brightness checks. */
    private static final long BRIGHTNESS_INTERVAL_MS = 1000;
    /** Longest side image files are scaled down to before decoding. */
    private static final int MAX_DECODE_SIDE = 1600;

    protected Camera mCamera;
    protected final SurfaceView mPreview;
    protected final ScanBoxView mScanBoxView;
    protected Delegate mDelegate;
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService mDecodeExecutor = Executors.newSingleThreadExecutor();
    private boolean mSpotAble;
    private boolean mDecoding;
    private boolean mSurfaceReady;
    private boolean mPreviewing;
    private boolean mDestroyed;
    private Boolean mIsDark;
    private long mLastBrightnessCheck;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPreview = new SurfaceView(context);
        mPreview.getHolder().addCallback(this);
        addView(mPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScanBoxView = new ScanBoxView(context);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return mScanBoxView;
    }

    /**
     * Opens the back camera (or the first one) and shows its preview. Does nothing when it is
     * already open; tells the delegate when no camera can be opened.
     */
    public void startCamera() {
        if (mCamera != null || mDestroyed) {
            return;
        }
        int cameraId = findBackCamera();
        try {
            if (cameraId < 0) {
                throw new RuntimeException("no camera");
            }
            mCamera = Camera.open(cameraId);
            mCamera.setDisplayOrientation(displayOrientation(cameraId));
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        startPreviewIfReady();
    }

    /**
     * Stops spotting and the preview and releases the camera.
     */
    public void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
                if (mPreviewing) {
                    mCamera.stopPreview();
                }
                mCamera.release();
            } catch (Exception ignored) {
                // A camera that is already gone needs no release.
            }
            mCamera = null;
        }
        mPreviewing = false;
    }

    /**
     * Starts looking for codes in the preview frames.
     */
    public void startSpot() {
        mSpotAble = true;
        requestFrame();
    }

    public void stopSpot() {
        mSpotAble = false;
        if (mCamera != null) {
            try {
                mCamera.setOneShotPreviewCallback(null);
            } catch (Exception ignored) {
                // Released meanwhile.
            }
        }
    }

    /**
     * Shows the scan box and starts looking for codes.
     */
    public void startSpotAndShowRect() {
        showScanRect();
        startSpot();
    }

    public void showScanRect() {
        mScanBoxView.setVisibility(VISIBLE);
        mScanBoxView.setScanLineShown(true);
    }

    public void hiddenScanRect() {
        mScanBoxView.setScanLineShown(false);
    }

    public void openFlashlight() {
        setTorch(true);
    }

    public void closeFlashlight() {
        setTorch(false);
    }

    private void setTorch(boolean on) {
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (modes == null || modes.contains(mode)) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        } catch (Exception ignored) {
            // A camera without a flash keeps its state.
        }
    }

    /**
     * Looks for a code in the picture at path, off the main thread, and gives the result (null
     * when there is none or the file can't be read) to the delegate's onScanQRCodeSuccess.
     */
    public void decodeQRCode(final String path) {
        if (mDestroyed) {
            return;
        }
        mDecodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                Bitmap bitmap = loadBitmap(path);
                if (bitmap != null) {
                    result = processBitmapData(bitmap);
                }
                deliverResult(result);
            }
        });
    }

    /**
     * Releases the camera and stops decoding; the view is unusable afterwards.
     */
    public void onDestroy() {
        stopCamera();
        mDestroyed = true;
        mDelegate = null;
        mDecodeExecutor.shutdownNow();
    }

    /**
     * A code found in one preview frame (in the camera's landscape orientation), or null.
     */
    protected abstract String processData(byte[] data, int width, int height);

    /**
     * A code found in a picture, or null.
     */
    protected abstract String processBitmapData(Bitmap bitmap);

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!mSpotAble || mDecoding || data == null || camera == null || camera != mCamera) {
            return;
        }
        final Camera.Size size;
        try {
            size = camera.getParameters().getPreviewSize();
        } catch (Exception e) {
            return;
        }
        if (size == null) {
            return;
        }
        checkBrightness(data, size.width, size.height);
        mDecoding = true;
        final int width = size.width;
        final int height = size.height;
        try {
            mDecodeExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String result = null;
                    try {
                        result = processData(data, width, height);
                    } catch (RuntimeException ignored) {
                        // A frame that cannot be read counts as no code.
                    }
                    final String found = result;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDecoding = false;
                            if (!TextUtils.isEmpty(found)) {
                                if (mSpotAble && mDelegate != null) {
                                    mSpotAble = false;
                                    mDelegate.onScanQRCodeSuccess(found);
                                }
                            } else {
                                requestFrame();
                            }
                        }
                    });
                }
            });
        } catch (RuntimeException e) {
            mDecoding = false;
        }
    }

    private void deliverResult(final String result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDelegate != null) {
                    mDelegate.onScanQRCodeSuccess(result);
                }
            }
        });
    }

    private void requestFrame() {
        if (mSpotAble && mPreviewing && mCamera != null && !mDecoding) {
            try {
                mCamera.setOneShotPreviewCallback(this);
            } catch (Exception ignored) {
                // Released meanwhile.
            }
        }
    }

    private void checkBrightness(byte[] data, int width, int height) {
        long now = System.currentTimeMillis();
        if (now - mLastBrightnessCheck < BRIGHTNESS_INTERVAL_MS) {
            return;
        }
        mLastBrightnessCheck = now;
        int pixels = width * height;
        if (pixels <= 0 || data.length < pixels) {
            return;
        }
        // The first width*height bytes of an NV21 frame are the luminance plane; every 10th pixel
        // is enough for an average.
        long sum = 0;
        int count = 0;
        for (int i = 0; i < pixels; i += 10) {
            sum += data[i] & 0xFF;
            count++;
        }
        boolean dark = sum / count < DARK_THRESHOLD;
        if (mIsDark == null || mIsDark != dark) {
            mIsDark = dark;
            if (mDelegate != null) {
                mDelegate.onCameraAmbientBrightnessChanged(dark);
            }
        }
    }

    private void startPreviewIfReady() {
        if (mCamera == null || !mSurfaceReady || mPreviewing) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
            mPreviewing = true;
            requestFrame();
        } catch (Exception e) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    private static int findBackCamera() {
        int count = Camera.getNumberOfCameras();
        if (count <= 0) {
            return -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        if (getDisplay() != null) {
            degrees = getDisplay().getRotation() * 90;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private static Bitmap loadBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_DECODE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreviewIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null || mCamera == null) {
            return;
        }
        if (mPreviewing) {
            try {
                mCamera.stopPreview();
            } catch (Exception ignored) {
                // Not previewing after all.
            }
            mPreviewing = false;
        }
        startPreviewIfReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null && mPreviewing) {
            try {
                mCamera.stopPreview();
            } catch (Exception ignored) {
                // Released meanwhile.
            }
        }
        mPreviewing = false;
    }
}
