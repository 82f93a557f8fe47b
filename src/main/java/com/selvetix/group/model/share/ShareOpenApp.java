/*
 * Holds the fields of a share request sent from the web page and turns its platform codes into a
 * ShareType. Both platform and sharePlatform start at 0, and getShareType looks at the larger of
 * the two. So whichever code was set wins, as long as neither is negative.
 */
package com.selvetix.group.model.share;

import com.selvetix.group.share.ShareType;

public class ShareOpenApp {

    public String getMaskMethod() {
        return maskMethod;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public int getPlatformShare() {
        return sharePlatform;
    }

    public void setPlatformShare(int sharePlatform) {
        this.sharePlatform = sharePlatform;
    }

    /**
     * platform and sharePlatform use the same code table listed in getShareType; getPlatformShare
     * and setPlatformShare read and write sharePlatform, not platform.
     */
    private int platform;
    private int sharePlatform;
    private String platformName;
    private String shareTitle;
    private String shareInfo;
    private String shareUrl;
    private String shareImg;
    private String maskMethod;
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

    public void setMaskMethod(String maskMethod) {
        this.maskMethod = maskMethod;
    }

    /**
     * Worked case: platform 0 and sharePlatform 3 give max 3, so QQ is returned. Code 4, any value
     * above 7, or both values negative match no case and leave the WeixinFriend default.
     */
    public ShareType getShareType() {
//        0       WeixinFriend
//        1       SinaWeibo：新浪微博
//        2       WeixinPYQ   朋友圈
//        3       QQFriend
//        5       复制链接
//        6       WXWork
//        7       Message
        ShareType ret = ShareType.ShareTypeWeixinFriend;
        // Because of Math.max, platform 6 with sharePlatform 2 resolves to 6 (WXWork), not to
        // WeixinCircle.
        switch (Math.max(platform, sharePlatform)) {
            case 0:
                ret = ShareType.ShareTypeWeixinFriend;
                break;
            case 2: //朋友圈
                ret = ShareType.ShareTypeWeixinCircle;
                break;
            case 3:
                ret = ShareType.ShareTypeQQ;
                break;
            case 5:
                ret = ShareType.ShareTypeCopy;
                break;
            case 6:
                ret = ShareType.ShareTypeWXWork;
                break;
            case 7:
                ret = ShareType.ShareTypeSMS;
                break;
            case 1:
                ret = ShareType.ShareTypeSinaWeibo;
                break;
        }
        return ret;
    }
}
