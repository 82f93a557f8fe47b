/*
 * Holds the camera and picker settings that ImagePicker.startMediaEngine puts into the routed
 * activity's Bundle as a Serializable, so every field travels with the object to the picking
 * screen.
 */
package com.selvetix.group.model.dto;

import java.io.Serializable;

public class CameraOption implements Serializable {
    /**
     * When a setter is never called, these defaults apply: quality 40; source, device and encoding
     * 0; and a preset error tip text.
     */
    private int quality = 40;
    private int source = 0;
    private int device = 0;
    private int encoding = 0;
    /**
     * allowEdit starts as false, fileSize, width and height start at 0, and upload starts as null;
     * a value of 0 here is just the Java default.
     */
    private boolean allowEdit;
    /**
     * This preset tip is kept unless setErrTips replaces it, even with null.
     */
    private String errTips = "文件大小超出限制";
    private int fileSize;
    private String upload;
    private int width;
    private int height;

    public int getDevice() {
        return device;
    }

    public int getEncoding() {
        return encoding;
    }

    public String getErrTips() {
        return errTips;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getHeight() {
        return height;
    }

    public int getQuality() {
        return quality;
    }

    public int getSource() {
        return source;
    }

    public String getUpload() {
        return upload;
    }

    public int getWidth() {
        return width;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public void setErrTips(String errTips) {
        this.errTips = errTips;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
