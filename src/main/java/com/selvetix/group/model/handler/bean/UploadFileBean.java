/*
 * Holds the settings for one file upload: file type, target URL and its parameters, local path, a
 * size limit, and the message shown when that limit is exceeded. Only the size limit and the error
 * message have setters here, and toString leaves both of them out.
 */
package com.selvetix.group.model.handler.bean;

public class UploadFileBean {
    private String fileType; //上传文件的类型
    private String uploadUrl; //上传地址
    private String uploadParams; //上传地址参数
    private String filePath;//本地路径地址
    private int fileSize;//限制文件大小
    private String errTips = "文件大小超出限制";//文件超出提示

    public String getErrTips() {
        return errTips;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public String getUploadParams() {
        return uploadParams;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setErrTips(String errTips) {
        this.errTips = errTips;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        return "UploadFileBean{" +
                "fileType='" + fileType + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", uploadParams='" + uploadParams + '\'' +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
