package com.selvetix.group.model.dto;

/**
 * Reply body of DeviceApp.push_token. The field names are the JSON keys the page reads.
 */
public class PushToken {
    private String token;
    private String identifier;
    private String platform;
    private String uuid;

    public void setToken(String token) {
        this.token = token;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
