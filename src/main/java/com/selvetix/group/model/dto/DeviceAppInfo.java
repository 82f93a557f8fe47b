package com.selvetix.group.model.dto;

/**
 * Reply body of DeviceApp.app_info. The field names are the JSON keys the page reads.
 */
public class DeviceAppInfo {
    private String os_version;
    private String app_identifier;
    private String app_version;
    private String platform;

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public void setApp_identifier(String app_identifier) {
        this.app_identifier = app_identifier;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
