package com.selvetix.group.model.handler.bean;

/**
 * Reply of choose_file_upload: the address the server gave the uploaded file.
 */
public class UploadResult {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
