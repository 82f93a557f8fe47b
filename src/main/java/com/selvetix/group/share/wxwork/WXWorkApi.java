/*
 * Wraps the com.tencent.wework SDK in one lazily created shared instance that opens the client app
 * or shares a web link or an image to it. generate creates the instance, and when given a non-null
 * context it swaps in that context and rebuilds the IWWAPI handle. isInstalled, openAPP and
 * shareToWXWork all use that handle and the stored context. shareToWXWork builds either a
 * WWMediaLink or a WWMediaImage from a ShareModel on a background thread and sends it.
 */
package com.selvetix.group.share.wxwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.share.ShareModel;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;
import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.WWAPIFactory;
import com.tencent.wework.api.model.WWMediaImage;
import com.tencent.wework.api.model.WWMediaLink;

/**
 *
 *         企业微信
 */
public class WXWorkApi {
    private static final String APPID = "YOUR_WXWORK_APP_ID";
    private static final String SCHEMA = "YOUR_WXWORK_SCHEMA";
    private static final String AGENTID = "YOUR_WXWORK_AGENT_ID";
    private Context mContext;
    private IWWAPI iwwapi;
    /**
     * Shared instance that generate creates on its first call and reuses on every later call.
     */
    private static WXWorkApi instance;

    private WXWorkApi(Context context) {
        mContext = context;
        initSDK();
    }

    public static WXWorkApi generate() {
        return generate(null);
    }

    /**
     * The first call builds the instance with the given context, even a null one. Later calls keep
     * the instance, and only for a non-null context do they replace mContext and rebuild iwwapi,
     * so generate() with no argument never changes an existing setup.
     */
    public static WXWorkApi generate(Context context) {
        if (instance == null) {
            instance = new WXWorkApi(context);
        } else if (context != null) {
            instance.mContext = context;
            instance.initSDK();
        }
        return instance;
    }

    /**
     * Creates a fresh API handle from mContext and registers SCHEMA with it only when the client
     * app is installed. Later checks and sendMessage calls go through whichever handle was made
     * last.
     */
    private void initSDK() {
        iwwapi = WWAPIFactory.createWWAPI(mContext);
        if (iwwapi.isWWAppInstalled()) {
            iwwapi.registerApp(SCHEMA); // 将应用注册到微信
        }
    }

    public boolean isInstalled() {
        boolean isInstalled = iwwapi.isWWAppInstalled()
                && iwwapi.isWWAppSupportAPI(); //判断WIXIN_WORK客户端是否安装或WIXIN_WORK客户端版本是否支持发送

        return isInstalled;
    }

    /**
     * When isInstalled is false, it shows the localized not-installed toast and returns without
     * launching anything.
     */
    public void openAPP() {
        if (!isInstalled()) {
            ShareUtil.showToast(mContext, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_app_not_install));
            return;
        }
        iwwapi.openWWApp();
    }

    /**
     * The work runs on a new thread, so this returns at once and reports nothing back to the
     * caller.
     */
    public void shareToWXWork(final ShareModel shareModel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = shareModel.getWebpageUrl();
                String iconUrl = shareModel.getImageUrl();
                Bitmap bmp = shareModel.getBitMap();
                // A link is chosen unless url is empty while some image (bitmap or iconUrl)
                // exists. For example, an empty url with bmp set gives link false and image true,
                // so the image branch runs. With url and both image sources empty, link stays
                // true.
                boolean isShareMediaLink = (TextUtils.isEmpty(url) && (bmp != null || !TextUtils.isEmpty(iconUrl)))
                        ? false : true;
                boolean isShareImage = (bmp == null && TextUtils.isEmpty(iconUrl))
                        ? false : true;

                Bitmap thumb = ShareUtil.getShareBitmap(iconUrl);
                if (isShareMediaLink) {
                    WWMediaLink webObj = new WWMediaLink();
                    webObj.thumbUrl = iconUrl;
                    webObj.webpageUrl = url;
                    webObj.title = shareModel.getTitle();
                    webObj.description = shareModel.getMessage();
                    // Package and app name come from mContext, the context last passed to
                    // generate.
                    webObj.appPkg = mContext.getPackageName();
                    webObj.appName = mContext.getResources().getString(R.string.app_name);
                    webObj.appId = APPID;
                    webObj.agentId = AGENTID;
                    iwwapi.sendMessage(webObj);
                } else if (isShareImage) {
                    // The image comes from the bitmap fetched from iconUrl; the model's bitmap
                    // is used when nothing could be fetched.
                    WWMediaImage image = new WWMediaImage(thumb != null ? thumb : bmp);
                    // Every shared image is sent under this same fixed file name.
                    image.fileName = "WXWorkShare";
                    image.appPkg = mContext.getPackageName();
                    image.appName = mContext.getResources().getString(R.string.app_name);
                    image.appId = APPID;
                    image.agentId = AGENTID;
                    iwwapi.sendMessage(image);
                }
            }
        }).start();
    }
}
