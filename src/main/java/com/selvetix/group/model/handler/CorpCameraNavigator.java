/*
 * Serves a web page's request for one image, taken with the camera or picked from the gallery, and
 * sends back either a JPEG data URI or the result of uploading that JPEG. The flow runs in this
 * order: execute asks for permissions, parseData reads the request options, dispatchCamera saves
 * per-request state, and doDispatch opens the picker. The picker result then goes through
 * imagePickerCallback, getBitmapFromFile, optional resizeImage and compressImage. In upload mode
 * the reply arrives through onSuccess or onFailure. Every step reads the shared singleton fields
 * width, height, option, corpFilePath and loadingView, so they describe only the most recent
 * request.
 */
package com.selvetix.group.model.handler;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.newpermission.PermissionUtilNew;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;
import com.selvetix.group.corpfoundation.utils.IOUtils;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.imageloader.imagepicker.model.ImageUploadResponse;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.MessageHandler;
import com.selvetix.group.leoma.ResponseStatusCode;
import com.selvetix.group.model.component.ImagePicker;
import com.selvetix.group.model.dto.CameraOption;
import com.selvetix.group.model.http.extension.HttpUtils;
import com.selvetix.group.model.protocol.ImagePickerCallback;
import com.selvetix.group.model.protocol.OnUploadFinishListener;
import com.selvetix.group.ui.activity.BaseCorpWebActivity;
import com.selvetix.group.ui.fragment.WebViewComponent;
import com.selvetix.group.ui.widget.CTLoadingView;
import com.selvetix.group.util.FileUtil;
import com.selvetix.group.util.GlideEngine;
import com.selvetix.group.util.ThreadUtils;
import com.selvetix.group.util.UploadUtil;
import com.selvetix.htkjtrip.R;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CorpCameraNavigator extends MessageHandler implements OnUploadFinishListener {

    public static final int CAMERA_OPTION_NOTE = 1101;

    /**
     * Lazily created on the first genInstance call; later calls return the same object, so fields
     * carry over between requests unless reset.
     */
    public static CorpCameraNavigator instance = null;
    private CorpCameraNavigator() {
    }

    public static CorpCameraNavigator genInstance() {
        if (instance == null)
            instance = new CorpCameraNavigator();

        return instance;
    }
    /**
     * Destination of the temporary JPEG written before an upload; set in parseData just before the
     * picker opens.
     */
    private String corpFilePath;
    /**
     * Created on the UI thread in parseData; shown when compression starts and hidden on every
     * finishing path of compressImage, onSuccess and onFailure.
     */
    private CTLoadingView loadingView;

    /**
     * Receives the single chosen file from either picker branch of doDispatch and runs the checks,
     * decode, resize and compression steps.
     */
    private ImagePickerCallback imagePickerCallback = new ImagePickerCallback() {
        @Override
        public void onPickSuccess(ArrayList<ImagePicker.ImageInfo> selectList) {
            // An empty list finishes nothing here, so the request stays open.
            if (!IOUtils.isListEmpty(selectList)) {
                File file = new File(selectList.get(0).originImagePath);
                if (!file.exists()) {
                    finishHandler(ResponseStatusCode.Fail, null);
                    return;
                }

                Activity activity = CorpEngine.currentActivity();
                // Integer division rounds down: a 2,150,400-byte file is 2100 KB, which is
                // rejected when fileSize is 2048; a fileSize of 0 or less turns the limit off.
                long lengthKb = file.length() / 1024;
                if (option != null && option.getFileSize() > 0 && lengthKb > option.getFileSize()) {
                    ToastUtils.showToast(activity, option.getErrTips());
                    finishHandler(ResponseStatusCode.Cancel, null);
                    return;
                }
                Bitmap bitmap = getBitmapFromFile(file);
                // getBitmapFromFile has already finished the handler with Fail when decoding
                // returned null or ran out of memory, so this only stops the flow.
                if (bitmap == null) {
                    return;
                }
                // A non-zero width or height from the request's size object asks for an exact
                // resize after the sampled decode.
                if (width != 0 || height != 0) {
                    try {
                        bitmap = resizeImage(bitmap, width, height);
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishHandler(ResponseStatusCode.Cancel, null);
                        ToastUtils.showToast(CorpEngine.currentActivity(), "当前图片已破损");
                        return;
                    }

                }

                compressImage(bitmap);
            }
        }

        @Override
        public void onPickCancel() {
            finishHandler(ResponseStatusCode.Cancel, null);
        }

        @Override
        public void onPickFailed() {
            finishHandler(ResponseStatusCode.Fail, null);
        }

    };

    /**
     * Chooses between upload and inline return from whether the option has an upload URL. Each
     * path ends in exactly one finishHandler call, either directly or later through the listener
     * callbacks.
     */
    private void compressImage(Bitmap bitmap) {
        try {
            loadingView.updateLoading(true, true);

            if (!TextUtils.isEmpty(option.getUpload())) {
                Log.d("===image", "11");
                // The JPEG is written to the fixed temp path, so each upload overwrites the
                // previous file; the finally block closes the stream even if compression throws.
                File file = new File(corpFilePath);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, option.getQuality(), fos);
                    fos.flush();
                } finally {
                    fos.close();
                }

                String uploadUrl = option.getUpload();
                // A URL starting with "http" (which includes "https") is used as is; anything else
                // is treated as a path and joined to the home domain. The result is stored on the
                // engine for the uploader to read.
                if (uploadUrl.startsWith("http") || uploadUrl.startsWith("https"))
                    CorpEngine.getInstance().noteUploadUrl = uploadUrl;
                else
                    CorpEngine.getInstance().noteUploadUrl = HttpUtils.concatAPItoDomain(uploadUrl, CorpEngine.homeLocation().toString());
                Log.d("===image", "111111");
                // Passes this object as the finish listener, so the request stays open until
                // onSuccess or onFailure runs.
                UploadUtil.handleCameraOption(file, this,width,height,thirdPartyExtraObject);
            } else {
                Log.d("===image", "222");
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, option.getQuality(), outputStream);

                outputStream.flush();
                outputStream.close();

                byte[] imageBytes = outputStream.toByteArray();
                // The picker handler is unregistered before answering, in the same way onSuccess
                // does after an upload.
                Leoma.getInstance().removeHandlerFromMap("NativeScene.image_picker");
                finishHandler(ResponseStatusCode.Success,
                        "data:image/jpeg;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT));
                loadingView.updateLoading(false, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("===image", "www" + e.toString());
            loadingView.updateLoading(false, true);
            finishHandler(ResponseStatusCode.Fail, null);
        }

    }

    private int width;
    private int height;
    private JSONObject sizeObject;
    private JSONObject thirdPartyExtraObject;
    /**
     * Reads the request payload twice: once into a CameraOption for typed fields and once as a raw
     * JSONObject for the nested size and thirdPartyExtraData objects. Both nested fields are reset
     * to null when absent, so values from an earlier request do not leak into this one.
     */
    private void parseData() {
        // Posted to the UI thread, so the rest of parseData goes on without waiting for the view
        // to exist.
        ThreadUtils.runOnUIThread(() -> {
            loadingView = new CTLoadingView((ViewGroup)
                    CorpEngine.currentActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                    CorpEngine.currentActivity(), null);

        });

        String optionStr = JsonUtils.toJson(interactionData.getData());
        // This local option shadows the field; the field is only assigned in dispatchCamera.
        CameraOption option = JsonUtils.fromJson(optionStr, CameraOption.class);
        try {
            JSONObject jsonObject = new JSONObject(optionStr);
            if (jsonObject .has("size")) {
                sizeObject = jsonObject.getJSONObject("size");
            }else {
                sizeObject = null;
            }
            if (jsonObject.has("thirdPartyExtraData")) {
              thirdPartyExtraObject = jsonObject.getJSONObject("thirdPartyExtraData");
            }else {
                thirdPartyExtraObject = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finishHandler(ResponseStatusCode.Deny, null);
        }
        // Any source outside 0..2 falls back to 0, which doDispatch handles as gallery.
        if (option.getSource() < 0 || option.getSource() > 2)
            option.setSource(0);

        // Camera requests need a usable camera (errorType 100); gallery requests need mounted
        // external storage (errorType 101). Both are reported as Error with a small JSON body.
        if (option.getSource() == 1 && !DeviceUtils.isCameraEnabled(CorpConfig.appContext)) {
            JsonObject errorObj = new JsonObject();
            errorObj.addProperty("errorType", 100);
            finishHandler(ResponseStatusCode.Error, errorObj);
        } else if (option.getSource() != 1 && !DeviceUtils.isSDCardMounted()) {
            JsonObject errorObj = new JsonObject();
            errorObj.addProperty("errorType", 101);
            finishHandler(ResponseStatusCode.Error, errorObj);
        } else {
            corpFilePath = FileUtil.FOLDER + File.separator + "temp.jpg";
            dispatchCamera(option, outStream);
        }
    }

    private ImagePicker imagePicker = new ImagePicker();
    /**
     * Pipe of the current request; the previous request's pipe is flushed and closed when a new
     * one is dispatched.
     */
    private PipedOutputStream requestPip = null;
    private CameraOption option = null;

    /**
     * Resets width and height to 0 before reading the size object, so a request without size never
     * inherits an earlier resize. The parsed values are copied into the option because
     * getBitmapFromFile reads them from there.
     */
    private void dispatchCamera(CameraOption camOption, PipedOutputStream reqPip) {
        try {
            if (this.requestPip != null) {
                this.requestPip.flush();
                this.requestPip.close();
            }
            this.option = camOption;
            this.requestPip = reqPip;
            width = 0;
            height = 0;
            if (sizeObject !=null){
                if (sizeObject .has("width")) {
                    width = sizeObject.getInt("width");
                }
                if (sizeObject.has("height")){
                    height = sizeObject .getInt("height");
                }
                camOption.setWidth(width);
                camOption.setHeight(height);
            }

            doDispatch();
        } catch (Exception e) {
            e.printStackTrace();
            finishHandler(ResponseStatusCode.Fail, null);
        }
    }

    private void doDispatch() {
        // Covers the case where no option was stored, falling back to a default CameraOption.
        if (this.option == null) {
            this.option = new CameraOption();
        }

        // 1: camera; 0 and 2: gallery
        switch (this.option.getSource()) {
            case 1:
                Log.d("====tag", "进入拍1");
                if (DeviceUtils.isCameraEnabled(CorpConfig.appContext)) {
                    // Camera results are wrapped as a one-element ImageInfo list from the first
                    // LocalMedia's real path, and cancelling reports Cancel through the shared
                    // callback.
                    PictureSelector.create(ActivityStack.Instance().curr())
                            .openCamera(SelectMimeType.ofImage())
                            .forResult(new OnResultCallbackListener<LocalMedia>() {
                                @Override
                                public void onResult(ArrayList<LocalMedia> result) {
                                    ArrayList<ImagePicker.ImageInfo> selectList = new ArrayList<ImagePicker.ImageInfo>();
                                    ImagePicker.ImageInfo imageInfo1 = new ImagePicker.ImageInfo();
                                    imageInfo1.originImagePath = result.get(0).getRealPath();
                                    selectList.add( imageInfo1);
                                    imagePickerCallback.onPickSuccess(selectList);
                                }
                                @Override
                                public void onCancel() {
                                    imagePickerCallback.onPickCancel();
                                }

                            });
                } else {
                    finishHandler(ResponseStatusCode.Deny, null);
                }
                break;
            case 0:
            case 2:
                if (DeviceUtils.isSDCardReadable()) {
                    // The gallery allows one selection only; unlike the camera branch, cancelling
                    // here reports Deny, and unreadable storage also reports Deny.
                    PictureSelector.create(CorpEngine.currentActivity())
                            .openGallery(SelectMimeType.ofImage())
                            .setMaxSelectNum(1)
                            .setImageEngine(GlideEngine.createGlideEngine())
                            .isMaxSelectEnabledMask(true)
                            .forResult(new OnResultCallbackListener<LocalMedia>() {
                                @Override
                                public void onResult(ArrayList<LocalMedia> result) {
                                    ArrayList<ImagePicker.ImageInfo> selectList = new ArrayList<ImagePicker.ImageInfo>();
                                    ImagePicker.ImageInfo imageInfo = new ImagePicker.ImageInfo();
                                    imageInfo.originImagePath = result.get(0).getRealPath();
                                    selectList.add( imageInfo );
                                    imagePickerCallback.onPickSuccess(selectList);
                                }
                                @Override
                                public void onCancel() {
                                    finishHandler(ResponseStatusCode.Deny, null);
                                }

                            });
                } else {
                    finishHandler(ResponseStatusCode.Deny, null);
                }

                break;
        }

    }

    @Override
    public Object execute() throws UnsupportedEncodingException {
        super.execute();
        PermissionUtilNew.requestPermissions((FragmentActivity) CorpEngine.currentActivity(), 65, 66, (granted, deniedList) -> {
            if (granted) {
                parseData();
            } else {
                finishHandler(ResponseStatusCode.Deny, null);
            }
        });
        return null;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with an
     * integer sample size computed from the requested width and height.
     */
    public Bitmap getBitmapFromFile(File dst) {

        try {
            if (null != dst && dst.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(dst.getPath(), opts);
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = 1;
                if (option.getWidth() > 0 || option.getHeight() > 0) {
                    // 计算缩放比
                    int sW = option.getWidth() <= 0 ? 1 : opts.outWidth / option.getWidth();
                    int sH = option.getHeight() <= 0 ? 1 : opts.outHeight / option.getHeight();
                    // The sample is sW whenever the larger ratio is at least 1, otherwise 1. For
                    // example, a 4000x3000 image with a target width of 1000 and no height gives
                    // sW=4 and sH=1, so it decodes at about 1000x750. A sample below 1 is treated
                    // as 1 by BitmapFactory.
                    int finalSample = (sW > sH ? sW >= 1 : sH >= 1) ? sW : 1;
                    opts.inSampleSize = finalSample;
                }
                Bitmap decoded = BitmapFactory.decodeFile(dst.getPath(), opts);
                if (decoded == null)
                    finishHandler(ResponseStatusCode.Fail, null);
                return decoded;
            }
        } catch (OutOfMemoryError oomError) {
            Activity activity = CorpEngine.currentActivity();
            if (activity instanceof BaseCorpWebActivity) {
                WebViewComponent webView = ((BaseCorpWebActivity) activity).getLoadingWebView();
                if (null != webView)
                    webView.executeJS("fw.Toast(\"" + activity.getResources().getString(R.string.oom_notice) + "\")", null);
            }
            finishHandler(ResponseStatusCode.Fail, null);
        }

        return null;

    }


    @Override
    public void onSuccess(String responseBody) {
        CorpLog.d("uploadNoteAttachment", responseBody);
        loadingView.updateLoading(false, true);
        if (TextUtils.isEmpty(responseBody)) {
            finishHandler(ResponseStatusCode.Fail, null);
        } else {
            try {
                ImageUploadResponse imageUploadResponse = JsonUtils.fromJson(responseBody, new TypeToken<ImageUploadResponse>() {
                });
                if (TextUtils.isEmpty(imageUploadResponse.getData())) {
                    finishHandler(ResponseStatusCode.Success, imageUploadResponse);
                } else {
                    finishHandler(ResponseStatusCode.Success, imageUploadResponse.getData());
                }
                // The handler is unregistered only after a successful parse; the failing paths
                // leave it registered.
                Leoma.getInstance().removeHandlerFromMap("NativeScene.image_picker");
            } catch (Exception e) {
                e.printStackTrace();
                finishHandler(ResponseStatusCode.Fail, null);
            }
        }
    }

    @Override
    public void onFailure() {
        loadingView.updateLoading(false, true);
        finishHandler(ResponseStatusCode.Fail, null);
    }

    /**
     * Scales the two axes independently, so the aspect ratio is not kept. A target of 0 keeps that
     * side's size: 1000x750 resized to 500x0 gives scaleX 0.5 and scaleY 1, or 500x750. These
     * local width and height shadow the fields.
     */
    public Bitmap resizeImage(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (targetWidth==0){
            targetWidth = width;
        }
        if (targetHeight ==0){
            targetHeight = height;
        }
        float scaleX = (float) targetWidth / width;
        float scaleY = (float) targetHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
