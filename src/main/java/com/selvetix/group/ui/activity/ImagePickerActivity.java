/*
 * Lets a caller get one image, either by taking a photo with the camera app or by picking one from
 * the gallery, optionally cropped, and hands the result to the ImagePicker registered under the id
 * from the launch intent. onCreate reads the picker id and CameraOption, creates an empty output
 * file and starts the camera or the gallery. onActivityResult routes each request code to
 * cropping, to building an ImageInfo with thumbnail and scaled copies, or to a failure or cancel
 * notice, then finishes. imageCaptureOutputFile is the state these steps share, and it is saved
 * across activity recreation.
 */
package com.selvetix.group.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.selvetix.group.model.component.ImagePicker;
import com.selvetix.group.model.dto.CameraOption;
import com.selvetix.group.util.AppUtils;
import com.selvetix.group.util.ImageUtils;
import com.selvetix.htkjtrip.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reachable through the ARouter route on this path.
 */
@Route(path = "/UIComponent/ImagePickerActivity")
public class ImagePickerActivity extends BaseCorpActivity {

    /**
     * The request codes tell onActivityResult which of the three started activities is answering.
     */
    private static final int REQ_IMAGE_CAPTURE = 10001;
    private static final int REQ_ALBUM_PICK_IMAGE = 10002;
    private static final int REQ_CROP_IMAGE = 10003;
    /**
     * Bundle key under which the output file path survives recreation of the activity.
     */
    private static final String STATE_OUTPUT_FILE = "imageCaptureOutputFile";

    /**
     * The camera writes here, the crop writes here when the source is not 1, and the capture and
     * crop results build their ImageInfo from this file.
     */
    private File imageCaptureOutputFile;
    /**
     * Read from the launch intent; onCreate finishes at once when it is null, so the other methods
     * use it without a null check.
     */
    private CameraOption cameraOption;
    /**
     * Key for ImagePicker.findInstance; when no picker is found, notifications are skipped and the
     * temp folder path is null.
     */
    private String pickerID;

    /**
     * Uses the option-free folder choice (DCIM/Camera, else Pictures) and creates it if needed. It
     * also creates the picker's temp folder, which later holds the thumbnails and scaled copies.
     */
    private void createFile() {
        File photoStorage = getPhotoStorage(null);
        if (!photoStorage.exists()) {
            photoStorage.mkdirs();
        }

        // Created before the camera or gallery opens, so the camera intent and a later crop have a
        // concrete file to write into.
        imageCaptureOutputFile = generateFile(photoStorage);

        String tempFolderPath = getTempFolderPath();
        if (tempFolderPath != null) {
            File tempFolder = new File(tempFolderPath);
            tempFolder.mkdirs();
        }
    }

    /**
     * Uses the platform crop action. Because return-data is false, the cropped image is written to
     * the "output" uri instead of coming back in the result intent.
     */
    private void cropImage(Uri sourcePath) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(sourcePath, "image/*");
        cropIntent.putExtra("crop", "true");
        if (cameraOption.getWidth() != 0 && cameraOption.getHeight() != 0) {
            // The crop ratio is width:height: a width of 300 and a height of 100 give a 3:1
            // crop. A zero width or height falls back to 1:1.
            cropIntent.putExtra("aspectX", cameraOption.getWidth());
            cropIntent.putExtra("aspectY", cameraOption.getHeight());
        } else {
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
        }

        cropIntent.putExtra("return-data", false);
        // With source 1, sourcePath is the captured file, so the crop overwrites it in place.
        // Otherwise the crop writes into the pre-created output file and leaves the gallery
        // original alone.
        if (cameraOption.getSource() == 1) {
            cropIntent.putExtra("output", sourcePath);
        } else {
            cropIntent.putExtra("output", Uri.fromFile(imageCaptureOutputFile));
        }

        this.startActivityForResult(cropIntent, REQ_CROP_IMAGE);
    }

    /**
     * Only for sources other than 1; with source 1 the output file holds the captured photo.
     */
    private void deleteTempImage() {
        if (cameraOption.getSource() != 1 && imageCaptureOutputFile != null && imageCaptureOutputFile.exists()) {
            imageCaptureOutputFile.delete();
        }
    }

    /**
     * Source 1 means camera; any other value opens the gallery.
     */
    private void dispatchRequest() {
        if (cameraOption.getSource() == 1) {
            openCamera();
        } else {
            openGallery();
        }
    }

    private File generateFile(File folder) {
        // The name is the current time in milliseconds, an underscore, a random integer from 0 to
        // 9999 and ".jpg". The random part lowers the chance of clashing with a name created in
        // the same millisecond.
        String imageFileName = Calendar.getInstance().getTimeInMillis() + "_" + ((int) (Math.random() * 10000)) + ".jpg";
        File image = new File(folder, imageFileName);

        if (!image.exists()) {
            try {
                // A creation failure is only logged and the File is still returned, so it may not
                // exist on disk; the capture branch in onActivityResult checks exists() before
                // using it.
                image.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return image;
    }

    /**
     * Keeps the original path and writes a thumbnail and a scaled copy into the temp folder with
     * prefixed names. For example, 123_45.jpg yields thumbnail_123_45.jpg and scaled_123_45.jpg.
     */
    private ImagePicker.ImageInfo generateImageInfo(File file) {
        String thumbnailPath;
        String compressedPath;
        ImagePicker.ImageInfo info = new ImagePicker.ImageInfo();
        info.originImagePath = file.getAbsolutePath();
        String fileName = file.getName();
        thumbnailPath = ImagePickerActivity.this.getTempFolderPath() + "/thumbnail_" + fileName;
        compressedPath = ImagePickerActivity.this.getTempFolderPath() + "/scaled_" + fileName;
        info.thumbnailPath = ImageUtils.createThumbnail(info.originImagePath, thumbnailPath);
        info.imagePath = ImageUtils.compressImageByScaleSize(info.originImagePath, compressedPath, false);
        // isFromCamera is true only for source 1.
        info.isFromCamera = cameraOption.getSource() == 1;
        return info;
    }

    private File getDCIMCamera() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new File(file, "Camera");
    }

    private String getTempFolderPath() {
        ImagePicker picker = ImagePicker.findInstance(this.pickerID);
        if (picker != null) {
            return picker.getTempFolderPath();
        } else {
         return null;
        }
    }

    private void openCamera() {
        // The camera app writes the full-size photo to the "output" uri, so the result intent
        // carries no image.
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        cameraIntent.putExtra("output", Uri.fromFile(this.imageCaptureOutputFile));
        cameraIntent.putExtra("PARAM_PICKER_ID", android.R.attr.id);
        this.startActivityForResult(cameraIntent, REQ_IMAGE_CAPTURE);
    }

    private void openGallery() {
        Intent pickIntent = new Intent();
        pickIntent.setAction("android.intent.action.PICK");
        // Picks from the external MediaStore images; the chosen item comes back as the result
        // intent's data uri.
        pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        this.startActivityForResult(pickIntent, REQ_ALBUM_PICK_IMAGE);
    }

    /**
     * With a null option it returns DCIM/Camera if it exists, else Pictures, without checking
     * Pictures. With an option, source 0 picks DCIM/Camera and any other value picks Pictures. If
     * that folder is missing, it rewrites the option's source to match the fallback. Example:
     * source 1 with no Pictures folder sets source to 0 and tries DCIM/Camera; if that is also
     * missing, source goes back to 1 and Pictures is returned anyway.
     */
    public File getPhotoStorage(CameraOption option) {
        File folder;
        if (option == null) {
            folder = this.getDCIMCamera();
            if (!folder.exists()) {
                folder = this.getPhotoLibrary();
            }

            return folder;
        } else {
            if (option.getSource() == 0) {
                folder = this.getDCIMCamera();
            } else {
                folder = this.getPhotoLibrary();
            }

            if (folder.exists()) {
                return folder;
            } else {
                option.setSource(0);
                folder = this.getDCIMCamera();
                if (!folder.exists()) {
                    option.setSource(1);
                    folder = this.getPhotoLibrary();
                }

                return folder;
            }
        }
    }

    /**
     * This and the two notify methods below forward to the picker only while it is still
     * registered under pickerID; otherwise they do nothing.
     */
    public void notifyCanceled() {
        ImagePicker picker = ImagePicker.findInstance(this.pickerID);
        if (picker != null) {
            picker.onImagePickerCanceled();
        }

    }

    public void notifyFailed() {
        ImagePicker picker = ImagePicker.findInstance(this.pickerID);
        if (picker != null) {
            picker.onImagePickerFailed();
        }

    }

    public void notifySelected(ArrayList<ImagePicker.ImageInfo> imageInfoList) {
        ImagePicker picker = ImagePicker.findInstance(this.pickerID);
        if (picker != null) {
            picker.onImagePickerSelected(imageInfoList);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<ImagePicker.ImageInfo> imageInfo;
        // -1 is RESULT_OK and 0 is RESULT_CANCELED; any other result code reaches only the super
        // call.
        if (resultCode == -1) {
            switch(requestCode) {
                case REQ_IMAGE_CAPTURE:
                    try {
                        if (this.imageCaptureOutputFile != null && this.imageCaptureOutputFile.exists()) {
                            // With editing allowed, the activity stays open to wait for the crop
                            // result. Otherwise the photo is processed and delivered right away.
                            if (this.cameraOption.isAllowEdit()) {
                                this.cropImage(Uri.fromFile(this.imageCaptureOutputFile));
                            } else {
                                // Rotation runs before generateImageInfo, so the thumbnail and
                                // scaled copy are made from the rotated file.
                                ImageUtils.rotatePhoto(this.imageCaptureOutputFile.getAbsolutePath());
                                imageInfo = new ArrayList<>();
                                imageInfo.add(this.generateImageInfo(this.imageCaptureOutputFile));
                                this.notifySelected(imageInfo);
                                this.finish();
                                return;
                            }
                        } else {
                            this.notifyFailed();
                            this.finish();
                            return;
                        }
                    } catch (Throwable e) {
                        this.notifyFailed();
                        e.printStackTrace();
                        this.finish();
                    }
                    break;
                case REQ_ALBUM_PICK_IMAGE:
                    if (data != null && data.getData() != null) {
                        Uri selectedImageURI = data.getData();
                        // The content uri is resolved to a file path; an empty path or a missing
                        // file counts as a failure.
                        String imagePath = AppUtils.getPath(selectedImageURI);
                        if (TextUtils.isEmpty(imagePath)) {
                            this.notifyFailed();
                            this.finish();
                            return;
                        } else {
                            File originFile = new File(imagePath);
                            if (!originFile.exists()) {
                                this.notifyFailed();
                                this.finish();
                                return;
                            } else {
                                if (this.cameraOption.isAllowEdit()) {
                                    // The crop gets the content uri itself, not the resolved path.
                                    this.cropImage(selectedImageURI);
                                } else {
                                    ImageUtils.rotatePhoto(originFile.getAbsolutePath());
                                    ArrayList<ImagePicker.ImageInfo> imageInfoList = new ArrayList<>();
                                    imageInfoList.add(this.generateImageInfo(originFile));
                                    this.notifySelected(imageInfoList);
                                    this.finish();
                                }

                                this.deleteTempImage();
                            }
                        }
                    } else {
                        this.notifyFailed();
                        this.finish();
                        return;
                    }
                    break;
                case REQ_CROP_IMAGE:
                    // Both sources read the crop result from imageCaptureOutputFile, because
                    // cropImage targets it for source 1 (as sourcePath) and for every other
                    // source.
                    if (this.imageCaptureOutputFile != null && this.imageCaptureOutputFile.exists()) {
                        ImageUtils.rotatePhoto(this.imageCaptureOutputFile.getAbsolutePath());
                        imageInfo = new ArrayList<>();
                        imageInfo.add(this.generateImageInfo(this.imageCaptureOutputFile));
                        this.notifySelected(imageInfo);
                    } else {
                        this.notifyFailed();
                    }

                    this.deleteTempImage();
                    this.finish();
            }
        } else if (resultCode == 0) {
            // On cancel, the placeholder file is removed only if it is still empty, so a file that
            // received data is kept.
            if (this.imageCaptureOutputFile != null && this.imageCaptureOutputFile.length() == 0) {
                this.imageCaptureOutputFile.delete();
            }
            this.notifyCanceled();
            this.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_picker);
        Intent intent = this.getIntent();
        if (intent != null) {
            this.pickerID = intent.getStringExtra("PARAM_PICKER_ID");
            this.cameraOption = (CameraOption)intent.getSerializableExtra("PARAM_CAMERA_OPTION");
        }

        // Without options, nothing else runs.
        if (this.cameraOption == null) {
            this.finish();
        } else if (savedInstanceState != null) {
            String outputPath = savedInstanceState.getString(STATE_OUTPUT_FILE);
            if (outputPath != null) {
                this.imageCaptureOutputFile = new File(outputPath);
            }
        } else {
            // createFile must run first, because the camera intent embeds the output file's uri.
            this.createFile();
            this.dispatchRequest();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.imageCaptureOutputFile != null) {
            outState.putString(STATE_OUTPUT_FILE, this.imageCaptureOutputFile.getAbsolutePath());
        }
    }

    private File getPhotoLibrary() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
}
