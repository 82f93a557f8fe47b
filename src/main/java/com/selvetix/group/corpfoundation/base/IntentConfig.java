/*
 * Shared constants for passing data between screens: extra keys for the location screen, route
 * paths in '/Group/Name' form, and integer request codes.
 */
package com.selvetix.group.corpfoundation.base;

public class IntentConfig {
    public static final String EXTRA_LOCACT_TITLE = "title";
    public static final String EXTRA_LOCACT_GPS = "GPSInfo";
    public static final String EXTRA_LOCACT_MAPTYPE = "mapType";
    public static final String EXTRA_LOCACT_CALLBACK ="callBackMethod";
    public static final String EXTRA_LOCACT_NAVIGATION ="navigationType";
    public static final String PAGE_SIMPLE_WEB_ACTIVITY = "/Business/SimpleWebViewActivity";
    public static final String ROUTER_WEBVIEW_ACTIVITY = "/Business/WebViewActivity";
    /**
     * Integer codes are matched by value by whoever receives them, so each must stay distinct from
     * the others used by the same screen; the camera, gallery and picker codes are 10001 to 10003.
     */
    public static final int ACTIVITY_LOCATION_REQUEST = 1001;
    public static final int ACTIVITY_LOCATION_RESPONSE = 2001;
    public static final String ROUTER_LOCATION_ACTIVITY = "/Business/LocationActivity";

    public static final String ROUTER_DEBUG_ACTIVITY="/CorpDebug/DebugActivity";
    public static final String ROUTER_CORP_WEBVIEW_ACTIVITY = "/Business/CorpWebViewActivity";
    //相机
    public static final String ROUTER_IMAGE_PICKER_ACTIVITY="/UIComponent/ImagePickerActivity";

    public static final int SYSTEM_TAKE_PHOTO_REQUEST=10001;  //相机
    public static final int SYSTEM_ACCESS_GALLERY_REQUEST=10002; //相册
    public static final int SYSTEM_CORP_PICTURE_REQUEST=10003; //三体图片选择
}
