/*
 * Sends WeChat share requests through one shared IWXAPI handle and passes WeChat's replies to
 * caller handlers. generate creates the single static instance or rebinds it: each non-null
 * context replaces the stored context and rebuilds the handle through initSDK, so later calls use
 * the newest context. The two share methods each start a new thread, read a ShareModel, choose a
 * webpage or an image message and send it with the chat or timeline scene. decodeShareBitmap loads
 * local image files for image shares, and replies come back later through handleIntent.
 */
package com.selvetix.group.share.wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.share.ShareModel;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public class WeChatApi {
    /**
     * The values 0x00 and 0x02 differ from WeiboApi's 0x01, so the three target constants never
     * collide.
     */
    public static final int SHARE_TO_FRIEND = 0x00;
    public static final int SHARE_TO_TIMELINE = 0x02;
    
    /**
     * Lazily created singleton shared by every caller, including WXBaseEntryActivity, which
     * rebinds it to itself on each intent.
     */
    private static WeChatApi instance = null;
    
    private Context mContext;
    private IWXAPI mWeChatApi;
    
    private WeChatApi(Context context) {
        mContext = context;
        initSDK();
    }
    
    /**
     * Returns the existing instance unchanged; if none exists yet, the first instance is built
     * with a null context.
     */
    public static WeChatApi generate() {
    	return  generate(null);
    }

    /**
     * A non-null context on a later call rebinds the instance and rebuilds the SDK handle,
     * replacing the previous IWXAPI object.
     */
    public static WeChatApi generate(Context context) {
        if (instance == null) {
            instance = new WeChatApi(context);
        } else {
            if (context != null) {
                instance.mContext = context;
                instance.initSDK();
            }
        }
        return instance;
    }

    /**
     * The API object is created whether or not WeChat is installed, so isInstalled can still be
     * queried; registerApp runs only when the app is present.
     */
    private void initSDK() {
        mWeChatApi = WXAPIFactory.createWXAPI(mContext, "WECHAT_APP_ID_PLACEHOLDER", true);
        if (mWeChatApi.isWXAppInstalled()) {  
            mWeChatApi.registerApp("WECHAT_APP_ID_PLACEHOLDER");
        }  
    }
    
    /**
     * Shows a localized not-installed toast and returns early instead of asking the SDK to launch
     * a missing app.
     */
    public void openAPP() {
        if (!isInstalled()) {
            ShareUtil.showToast(mContext, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_app_not_install));
            return;
        }
        mWeChatApi.openWXApp();
    }

    /**
     * Passes an incoming WeChat intent to the SDK, which calls onReq or onResp on the given
     * handler.
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        mWeChatApi.handleIntent(intent, eventHandler);
    }
    
    public boolean isInstalled() {
        return mWeChatApi.isWXAppInstalled();
    }

    /*
     * Shares to a WeChat chat session.
     */
    public void shareToWeChat(final ShareModel shareModel) {
        // Runs on a new thread so that loading the thumbnail and decoding the image file stay off
        // the caller's thread; the request is also sent from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String shareUrl = shareModel.getWebpageUrl();
                String imageUrl = shareModel.getImageUrl();
                Bitmap bitmap = shareModel.getBitMap();
                // Webpage mode is chosen unless the URL is empty and an image (bitmap or imageUrl)
                // exists. For example, an empty URL with imageUrl set gives image mode, while any
                // non-empty URL gives webpage mode even with an image. Whenever webpage mode is
                // false, image mode is true, so one of the two branches always fills req.message.
                boolean isShareToWebpage = !(TextUtils.isEmpty(shareUrl) && (bitmap != null || !TextUtils.isEmpty(imageUrl)));
                boolean isShareToImage = bitmap != null || !TextUtils.isEmpty(imageUrl);
                // This thumbnail is loaded from imageUrl through ShareUtil and is used only by the
                // image branch.
                Bitmap thumbBmp = ShareUtil.getShareBitmap(shareModel.getImageUrl());
                
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                if (isShareToWebpage) {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = shareModel.getWebpageUrl();
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = shareModel.getTitle();
                    // The trimmed message is joined to the URL with no separator: message " Hi "
                    // and URL "u" give "Hiu", and an empty message gives "" with no URL.
                    msg.description = TextUtils.isEmpty(shareModel.getMessage()) ? "" : shareModel.getMessage().trim()+shareModel.getWebpageUrl();
                    // In webpage mode the thumbnail is the model's bitmap, not the one loaded from
                    // imageUrl.
                    if (bitmap != null) {
                        msg.thumbData = ShareUtil.bmpToByteArray(bitmap, false);
                    }
                    // The transaction string tags the request type, and WeChat returns it in the
                    // matching response.
                    req.transaction = "webpage";
                    req.message = msg;
                } else if (isShareToImage) {
                    // The image is decoded from the file at imageUrl. The model's bitmap is used
                    // when imageUrl is empty.
                    WXImageObject imageObject = new WXImageObject(TextUtils.isEmpty(imageUrl) ? bitmap : decodeShareBitmap(imageUrl));
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imageObject;
                    if (thumbBmp != null) {
                        msg.thumbData = ShareUtil.bmpToByteArray(thumbBmp, false);
                    }
                    req.transaction = "image";
                    req.message = msg;
                }
                
                // The chat-session scene is what separates this method from shareToTimeLine, which
                // sends the timeline scene.
                req.scene = SendMessageToWX.Req.WXSceneSession;  
                mWeChatApi.sendReq(req);
            }
        }).start();
    }
    /* 
     * 分享到朋友圈
     */
    public void shareToTimeLine(final ShareModel shareModel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String shareUrl = shareModel.getWebpageUrl();
                String imageUrl = shareModel.getImageUrl();
                Bitmap bitmap = shareModel.getBitMap();
                boolean isShareToWebpage = !(TextUtils.isEmpty(shareUrl) && (bitmap != null || !TextUtils.isEmpty(imageUrl)));
                boolean isShareToImage = bitmap != null || !TextUtils.isEmpty(imageUrl);

                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareModel.getWebpageUrl();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                
                
                // Unlike the chat share, the title is always the app name, and the description is
                // the untrimmed message without the URL appended.
                msg.title = mContext.getResources().getString(R.string.app_name);
                msg.description = TextUtils.isEmpty(shareModel.getMessage()) ? "" : shareModel.getMessage();

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The webpage message above is built first but replaced by webMsg in image mode,
                // so image shares carry no title or description.
                Bitmap thumbBmp = ShareUtil.getShareBitmap(shareModel.getImageUrl());
              
                if (isShareToWebpage) {
                    if (bitmap != null) {
                        msg.thumbData = ShareUtil.bmpToByteArray(bitmap, false);
                    }
                    req.transaction = "webpage";
                    req.message = msg;
                } else if (isShareToImage) {
                    WXImageObject imageObject = new WXImageObject(TextUtils.isEmpty(imageUrl) ? bitmap : decodeShareBitmap(imageUrl));
                    WXMediaMessage webMsg = new WXMediaMessage();
                    webMsg.mediaObject = imageObject;
                    if (thumbBmp != null) {
                        webMsg.thumbData = ShareUtil.bmpToByteArray(thumbBmp, false);
                    }
                    req.transaction = "image";
                    req.message = webMsg;
                }
                // Both branches end with the timeline scene, so the mode changes only the message,
                // never the destination.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;  
                mWeChatApi.sendReq(req);
            }
        }).start();
    }
    
    // Decodes the image file, downsampling it until its encoded size is at most 10 MB.
    private Bitmap decodeShareBitmap(String imageUrl) {
        Bitmap sharedBitmap = BitmapFactory.decodeFile(imageUrl);
        if (sharedBitmap != null) {
            byte[] bitmapByte = ShareUtil.bmpToByteArray(sharedBitmap, false);
            // 10485760 bytes is 10 × 1024 × 1024. A full decode whose encoded bytes exceed it is
            // recycled and set to null, so the scaled path below reloads the file.
            if (bitmapByte.length > 10485760) {
                sharedBitmap.recycle();
                sharedBitmap = null;
            }
        } 
        // This path also runs when decodeFile returned null, as long as the path names an existing
        // file.
        if (sharedBitmap == null && !TextUtils.isEmpty(imageUrl) && new File(imageUrl).exists()) {
            sharedBitmap = ShareUtil.getBitmap(imageUrl, 1);
            int scale = 1;
            byte[] bitmapByte = ShareUtil.bmpToByteArray(sharedBitmap, false);
            // The scale doubles on each pass (1, 2, 4, 8 and so on), and the file is reloaded and
            // re-encoded until the byte array is no longer above the limit.
            while(bitmapByte.length > 10485760) {
                scale *= 2;
                sharedBitmap = ShareUtil.getBitmap(imageUrl, scale);
                bitmapByte = ShareUtil.bmpToByteArray(sharedBitmap, false);
            }
        } 
        return sharedBitmap;
    }
}
