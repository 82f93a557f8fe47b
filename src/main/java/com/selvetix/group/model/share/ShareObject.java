package com.selvetix.group.model.share;

import java.util.ArrayList;

/**
 * Payload of NativeComponent.share: {shareTitle, shareInfo, shareUrl, shareImg,
 * platforms:[{platform, logoUrl}]}. A missing "platforms" reads as an empty list, which leaves
 * the panel unfiltered.
 */
public class ShareObject {
    private String shareTitle;
    private String shareInfo;
    private String shareUrl;
    private String shareImg;
    private ArrayList<SharePlatformInfo> platforms;

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(String shareInfo) {
        this.shareInfo = shareInfo;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareImg() {
        return shareImg;
    }

    public void setShareImg(String shareImg) {
        this.shareImg = shareImg;
    }

    public ArrayList<SharePlatformInfo> getPlatforms() {
        if (platforms == null) {
            platforms = new ArrayList<>();
        }
        return platforms;
    }

    public void setPlatforms(ArrayList<SharePlatformInfo> platforms) {
        this.platforms = platforms;
    }
}
