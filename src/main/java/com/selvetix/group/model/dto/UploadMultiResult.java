package com.selvetix.group.model.dto;

/**
 * Reply of upload_multiple_images: the uploaded pictures' addresses and how many uploads failed.
 */
public class UploadMultiResult {
    private String[] urls;
    private int failCount;

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
