package com.selvetix.group.imageloader.imagepicker.model;

import java.io.Serializable;

/**
 * The upload server's JSON reply; data holds the uploaded file's address.
 */
public class ImageUploadResponse implements Serializable {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
