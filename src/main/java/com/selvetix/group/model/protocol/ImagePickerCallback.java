package com.selvetix.group.model.protocol;

import com.selvetix.group.model.component.ImagePicker;

import java.util.ArrayList;

/**
 * Receives the outcome of one image pick: the picked images, a cancel, or a failure.
 */
public interface ImagePickerCallback {

    void onPickSuccess(ArrayList<ImagePicker.ImageInfo> selectList);

    void onPickCancel();

    void onPickFailed();
}
