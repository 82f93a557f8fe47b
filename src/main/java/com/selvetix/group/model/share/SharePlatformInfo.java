package com.selvetix.group.model.share;

/**
 * One entry of NativeComponent.share's "platforms": the ShareType bit of a channel to show and an
 * optional icon URL for its cell.
 */
public class SharePlatformInfo {
    private int platform;
    private String logoUrl;

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
