/*
 * Runs a QR scanning screen on top of ZXingView, with camera scanning, decoding of one picked
 * gallery image, a flashlight toggle and a beep on success. The view reports back through the
 * QRCodeView.Delegate methods here, and each outcome goes to one static IBaseQRScanResultInterface
 * that callers register with setBaseQRScanResultInterface before launching. onStart starts the
 * camera and recognition and onStop stops the camera. onDestroy releases the beep player and calls
 * qrScanFinish. The album button goes through a permission request, then stops the camera and
 * opens the picker; cancelling the picker restarts the camera.
 */
package com.selvetix.group.scan;

import android.Manifest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.corpfoundation.permission.IPermissionCallBack;
import com.selvetix.group.corpfoundation.permission.PermissionUtil;
import com.selvetix.group.corpfoundation.permission.RationaleType;
import com.selvetix.group.scan.core.QRCodeView;
import com.selvetix.group.scan.zxing.ZXingView;
import com.selvetix.group.ui.activity.BaseCorpActivity;
import com.selvetix.group.util.CtripStatusBarUtil;
import com.selvetix.group.util.GlideEngine;
import com.selvetix.htkjtrip.R;
import com.luck.picture.lib.basic.PictureSelectionModel;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends BaseCorpActivity implements View.OnClickListener, QRCodeView.Delegate {

    public boolean flashlightOn = false;
    /**
     * Guards against delivering more than one result, because onScanQRCodeSuccess restarts
     * spotting on every call and the view can report again before finish takes effect.
     */
    public boolean scanFinished = false;
    private ZXingView mZXingView;

    private ImageView iv_close;
    private ImageView iv_flashlight;
    private ImageView iv_album;

    /**
     * Stays null when the ringer mode is not normal or preparing the sound fails, so
     * playBeepSoundAndVibrate checks it before starting.
     */
    private MediaPlayer mediaPlayer;
    private static final float BEEP_VOLUME = 1.0f;

    /**
     * Opens the picker for a single image; index 0 in onResult relies on the picker returning at
     * least one item when it reports a result.
     */
    private void openAlbum() {
        PictureSelectionModel selectionModel = PictureSelector.create(this).openGallery(SelectMimeType.ofImage());
        selectionModel.setMaxSelectNum(1)
                .setImageEngine(GlideEngine.createGlideEngine())
                .isMaxSelectEnabledMask(true)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        mZXingView.decodeQRCode(result.get(0).getRealPath());
                    }

                    @Override
                    public void onCancel() {
                        // The permission callback stops the camera before the picker opens, so a
                        // cancelled pick must restart it or the preview stays stopped.
                        mZXingView.startCamera();
                    }
                });
    }

    private void playBeepSoundAndVibrate() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private void openGallery() {
        openAlbum();
    }

    public static final String ONLY_FROM_CAMERA = "onlyFromCamera";

    /**
     * Static, so it is shared by every instance and outlives the activity; while it is null, scan
     * results, errors and the finish notice are all dropped.
     */
    private static IBaseQRScanResultInterface scanResultInterface;


    /**
     * Returns early in silent or vibrate mode, which leaves mediaPlayer null and makes a
     * successful scan play no sound.
     */
    private void prepareBeepSound() {
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }

        if (mediaPlayer == null) {
            // Makes the volume keys adjust the system stream while this screen is shown, matching
            // the stream the player uses.
            setVolumeControlStream(AudioManager.STREAM_SYSTEM);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Rewinds after each playback so a later start plays the sound from the
                    // beginning.
                    mp.seekTo(0);
                }
            });

            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ttsplaying);
            try {
                mediaPlayer.setDataSource(this, uri);
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // Dropping the reference means a failed setup just leaves the scan silent instead
                // of throwing later.
                mediaPlayer = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        CtripStatusBarUtil.setTransparentForWindow(this);
        CtripStatusBarUtil.setLightStatuBar(this);

        prepareBeepSound();

        iv_close = findViewById(R.id.iv_close);
        iv_flashlight = findViewById(R.id.iv_flashlight);
        iv_album = findViewById(R.id.iv_album);

        mZXingView = findViewById(R.id.zxingview);

        iv_close.setOnClickListener(this);
        iv_flashlight.setOnClickListener(this);
        iv_album.setOnClickListener(this);

        mZXingView.setDelegate(this);
        mZXingView.startSpot();

        if (getIntent() != null) {
            // Defaults to true, so when the extra is missing the album button is hidden and only
            // the camera can be used.
            Boolean isOnlyFromCamera = getIntent().getBooleanExtra(ONLY_FROM_CAMERA, true);
            iv_album.setVisibility(isOnlyFromCamera ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // qrScanFinish runs on every destroy, so after a successful scan the callback receives
        // qrScanFinishedWithResult first and qrScanFinish afterwards.
        mZXingView.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (scanResultInterface != null) {
            scanResultInterface.qrScanFinish();
        }
        super.onDestroy();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // Appends or removes the dark-scene hint as a suffix; with tip "Scan", going dark gives
        // "Scan" plus the hint, and going bright again cuts at the hint's index and restores
        // "Scan".
        String tipText = mZXingView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            // The contains check keeps repeated dark reports from appending the hint more than
            // once.
            if (!tipText.contains(ambientBrightnessTip)) {
                mZXingView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                mZXingView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_flashlight:
                // The icon and torch action follow the old state, and the flag is flipped only
                // after both have been applied.
                if (flashlightOn) {
                    iv_flashlight.setImageResource(R.drawable.baseqrcode_flashlight_off_icon);
                    mZXingView.closeFlashlight();
                } else {
                    iv_flashlight.setImageResource(R.drawable.baseqrcode_flashlight_on_icon);
                    mZXingView.openFlashlight();
                }
                flashlightOn = !flashlightOn;
                break;
            case R.id.iv_album:
                // Permissions are requested on whichever activity ActivityStack reports as
                // current; a denial reports qrScanError instead of opening the picker.
                PermissionUtil.requestPermissions(ActivityStack.Instance().curr(), new IPermissionCallBack() {
                    @Override
                    public void onPermissionsGranted(boolean isGrant, List<String> grantedPermissions) {
                        if (isGrant) {
                            mZXingView.stopCamera();
                            openGallery();
                        } else {
                            if (scanResultInterface != null) {
                                scanResultInterface.qrScanError();
                            }
                        }
                    }
                }, new RationaleType[]{RationaleType.CAMERA,RationaleType.STORAGE}, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            default:
                break;
        }
    }

    public interface IBaseQRScanResultInterface {

        public void qrScanFinishedWithResult(String code);

        public void qrScanError();

        public void qrScanFinish();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Restarting spotting first keeps recognition running when the result is rejected below
        // for being empty, already delivered or having no callback.
        mZXingView.startSpot();
        if (scanResultInterface != null && !TextUtils.isEmpty(result) && !scanFinished) {
            scanResultInterface.qrScanFinishedWithResult(result);
            scanFinished = true;
            // finish leads to onDestroy, which then sends qrScanFinish to the same callback.
            playBeepSoundAndVibrate();
            finish();
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        if (scanResultInterface != null) {
            scanResultInterface.qrScanError();
            Toast.makeText(this, "请扫描商家二维码", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mZXingView.startCamera();
        mZXingView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    @Override
    public void onStop() {
        // The camera is released whenever the screen leaves view and is restarted by onStart when
        // it returns.
        mZXingView.stopCamera();
        super.onStop();
    }

    public static IBaseQRScanResultInterface getScanResultInterface() {
        return scanResultInterface;
    }

    public static void setBaseQRScanResultInterface(IBaseQRScanResultInterface baseQRScanResultInterface) {
        // Replaces the shared callback for all later scans; passing null stops every notification.
        scanResultInterface = baseQRScanResultInterface;
    }
}
