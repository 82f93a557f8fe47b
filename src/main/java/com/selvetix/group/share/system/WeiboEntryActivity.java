/*
 * Hosts a short-lived share screen that passes a title, text, link and image to the Weibo SDK and
 * reports the outcome. A caller launches it through start, which puts only the non-empty values
 * into the intent. onCreate reads them back, registers the SDK and, if the Weibo app is installed,
 * builds one multi-part message in shareToWeibo. The SDK answers through onActivityResult or
 * onNewIntent, both of which feed doResultIntent, and that calls back onComplete, onCancel or
 * onError. Each callback hands the result and the static shareTypeEnum to the static
 * shareResultListener, shows a toast and finishes.
 */
package com.selvetix.group.share.system;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.selvetix.group.share.ShareManager;
import com.selvetix.group.share.ShareResult;
import com.selvetix.group.share.ShareType;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.htkjtrip.share.R;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class WeiboEntryActivity extends FragmentActivity implements WbShareCallback {
    public static final String KEY_TITLE = "weiboo_share_title";
    public static final String KEY_CONTENT = "weiboo_share_content";
    public static final String KEY_WEBPAGE_URL = "weiboo_share_webpage_url";
    public static final String KEY_IMAGE_URL = "weiboo_share_image_url";
    public static final String KEY_IMAGE_BITMAP = "weiboo_share_image_bitmap";
    public static final String KEY_SHOW_RESULT_TOAST = "weiboo_show_result_toast";

    /**
     * Static, so one listener is shared by every instance and stays set after the activity
     * finishes; all three SDK callbacks call it without a null check, so it must be assigned
     * before a share can end.
     */
    public static ShareManager.CTShareResultListener shareResultListener;
    public static ShareType shareTypeEnum;

    private AuthInfo authInfo;

    private IWBAPI mWBAPI;

    /**
     * Empty strings and a null bitmap are left out of the intent entirely, so onCreate reads them
     * back as null; the bitmap travels as a Parcelable extra.
     */
    public static void start(@NonNull Context context, String title, String content, String webpageUrl, String imagePath, Bitmap tempShareBitmap, boolean showResultToast) {
        Intent intent = new Intent(context, WeiboEntryActivity.class);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(KEY_TITLE, title);
        }
        if (!TextUtils.isEmpty(content)) {
            intent.putExtra(KEY_CONTENT, content);
        }
        if (!TextUtils.isEmpty(webpageUrl)) {
            intent.putExtra(KEY_WEBPAGE_URL, webpageUrl);
        }
        if (!TextUtils.isEmpty(imagePath)) {
            intent.putExtra(KEY_IMAGE_URL, imagePath);
        }
        if (tempShareBitmap != null) {
            intent.putExtra(KEY_IMAGE_BITMAP, tempShareBitmap);
        }
        intent.putExtra(KEY_SHOW_RESULT_TOAST, showResultToast);
        // NEW_TASK lets a non-Activity context, such as the application context, start this
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * Text is attached only for non-empty content, and an image from imagePath. tempShareBitmap is
     * the link card thumbnail, and the image when webpageUrl and imagePath are empty.
     */
    private void shareToWeibo(String title,String content,String webpageUrl,String imagePath, Bitmap tempShareBitmap){
        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        if (!TextUtils.isEmpty(content)) {
            weiboMultiMessage.textObject = getTextObj(content);
        }
        if (!TextUtils.isEmpty(imagePath)) {
            weiboMultiMessage.imageObject = getImageObjWithPath(imagePath);
        } else if (tempShareBitmap != null && TextUtils.isEmpty(webpageUrl)) {
            weiboMultiMessage.imageObject = getImageObjWithBitmap(tempShareBitmap);
        }
        // A non-empty link adds a web page card next to any text and image; for example, content
        // "hi", a link and a bitmap with no path give text plus a card whose thumbnail is the
        // bitmap, but no separate image part.
        boolean showHtml = !TextUtils.isEmpty(webpageUrl);
        boolean showImage = tempShareBitmap !=null || !TextUtils.isEmpty(imagePath);

        if (showHtml) {
            WebpageObject mediaObject = new WebpageObject();
            mediaObject.title = title;
            mediaObject.description = content;
            mediaObject.actionUrl = webpageUrl;
            // A fresh random UUID gives each card its own identifier.
            mediaObject.identify = UUID.randomUUID().toString();
            if (tempShareBitmap != null) {
                ByteArrayOutputStream output = null;
                try {
                    output = new ByteArrayOutputStream();
                    // The thumbnail is the bitmap encoded as JPEG at quality 85; if encoding
                    // throws, the card is sent without thumbData, and the stream is closed in
                    // finally either way.
                    tempShareBitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
                    mediaObject.thumbData = output.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            weiboMultiMessage.mediaObject = mediaObject;
        }
        // The result is not returned here; it arrives later through doResultIntent and the
        // callbacks below.
        mWBAPI.shareMessage(this, weiboMultiMessage, false);


    }
    public ImageObject getImageObjWithBitmap(Bitmap bitmap) {
        // 创建媒体消息
        ImageObject imageObj = new ImageObject();
        imageObj.setImageData(bitmap);
        return imageObj;
    }

    public ImageObject getImageObjWithPath(String path) {
        // 创建媒体消息
        ImageObject imageObj = new ImageObject();
        try {
            // createFromPath returns null when the file cannot be decoded, which leaves an
            // ImageObject with no image data; the cast is needed because it is typed as a plain
            // Drawable.
            BitmapDrawable drawable = (BitmapDrawable) BitmapDrawable.createFromPath(path);
            if (drawable != null) {
                imageObj.setImageData(drawable.getBitmap());
            }

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return imageObj;
    }

    public TextObject getTextObj(String content) {
        TextObject textObject = new TextObject();
        textObject.text = content;
        return textObject;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes the SDK's returned intent to doResultIntent, which calls one of the
        // WbShareCallback methods on this activity.
        if (mWBAPI != null) {
            mWBAPI.doResultIntent(data, this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(KEY_TITLE);
        String content = getIntent().getStringExtra(KEY_CONTENT);
        String webpageUrl = getIntent().getStringExtra(KEY_WEBPAGE_URL);
        String imageUrl = getIntent().getStringExtra(KEY_IMAGE_URL);
        Bitmap imageBitmap = getIntent().getParcelableExtra(KEY_IMAGE_BITMAP);
        // The SDK is registered with this AuthInfo (app key, redirect URL, scope list) before any
        // install check or share call.
        authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
                "https://share.example/",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        //微博SDK初始化分享实例
        mWBAPI = WBAPIFactory.createWBAPI(this);
        mWBAPI.registerApp(this, authInfo);
        // When Weibo is not installed the activity shows a toast and finishes without calling any
        // callback, so shareResultListener hears nothing in that case.
        if(mWBAPI.isWBAppInstalled()) {
            shareToWeibo(title,content,webpageUrl,imageUrl,imageBitmap);
        }else {
            ShareUtil.showToast(this,getString(R.string.share_sdk_app_not_install));
            finish();
        }
    }

    @Override
    public void onError(UiError msg) {
        // The SDK's own error text goes to the listener, while the user sees a generic failure
        // string.
        shareResultListener.onShareResultBlock(ShareResult.CTShareResultFail, shareTypeEnum, msg.errorMessage);
        ShareUtil.showToast(this,getString(R.string.share_sdk_failure));
        finish();
    }

    @Override
    public void onCancel() {
        shareResultListener.onShareResultBlock(ShareResult.CTShareResultCancel, shareTypeEnum, getString(R.string.share_sdk_cancel));
        ShareUtil.showToast(this,getString(R.string.share_sdk_cancel));
        finish();
    }

    @Override
    public void onComplete() {
            shareResultListener.onShareResultBlock(ShareResult.CTShareResultSuccess, shareTypeEnum, getString(R.string.share_sdk_success));
            ShareUtil.showToast(this,getString(R.string.share_sdk_success));
            finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // mWBAPI is set in onCreate, which has already run for any instance that receives a new
        // intent.
        mWBAPI.doResultIntent(intent, this);
    }
}
