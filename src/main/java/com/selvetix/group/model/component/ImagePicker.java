/*
 * Opens the image-picking screen through ARouter and delivers its outcome to a callback supplied
 * by the caller. Each picker adds itself to a static map at construction, keyed by a
 * millisecond-timestamp id. startMediaEngine passes that id and the camera options to the routed
 * activity, which can call findInstance to get the picker back and then report a cancel, a failure
 * or a selection. Each of the three result methods removes the picker from the map before it
 * notifies the callback, so findInstance returns null for that id afterwards.
 */
package com.selvetix.group.model.component;

import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.model.dto.CameraOption;
import com.selvetix.group.model.protocol.ImagePickerCallback;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ImagePicker {
    /**
     * Registry keyed by id. The constructor adds entries and each result callback removes its own.
     */
    private static HashMap<String, ImagePicker> instances = new HashMap<>();

    private String id;
    private ImagePickerCallback callback;

    public static final String PARAM_PICKER_ID = "PARAM_PICKER_ID";
    public static final String PARAM_CAMERA_OPTION = "PARAM_CAMERA_OPTION";

    public ImagePicker() {
        this.id = Long.toString(System.currentTimeMillis());

        instances.put(id, this);
    }

    public void onImagePickerCanceled() {
        instances.remove(id);
        if (callback != null) callback.onPickCancel();
    }

    public void onImagePickerFailed() {
        instances.remove(id);
        if (callback != null) callback.onPickFailed();
    }

    public void onImagePickerSelected(ArrayList<ImageInfo> result) {
        instances.remove(id);
        if (callback != null) callback.onPickSuccess(result);
    }

    public void startMediaEngine(CameraOption option, ImagePickerCallback callback) {
        // The callback is stored before navigation starts; if a result method runs while no
        // callback is set, it only unregisters the picker.
        this.callback = callback;

        Bundle args = new Bundle();
        args.putString(PARAM_PICKER_ID, this.id);
        args.putSerializable(PARAM_CAMERA_OPTION, option);

        ARouter.getInstance()
                .build("/UIComponent/ImagePickerActivity")
                .with(args)
                .navigation();
    }

    public static ImagePicker findInstance(String id) {
        return instances.get(id);
    }

    public String getTempFolderPath() {
        // The id also names a temporary folder for each picker; for example, id 123 gives a path
        // ending in temp/pickertemp123 under the cache folder.
        return CorpConfig.CACHE_FOLDER + File.separator + "temp" + File.separator +  "pickertemp" + id;
    }

    public static class ImageInfo implements Serializable {
        private static final long serialVersionUID = 1323186001744529729L;

        public String imagePath = "";
        public String thumbnailPath = "";
        public String originImagePath = "";
        public String nativePath = "";
        public String servicePath = "";
        public boolean isFromCamera = false;
    }
}
