/*
 * Carries the text, link and image of one share and prepares them for a chosen ShareType before
 * the share runs. The caller sets a Handler with setHandler, then calls formatWithShareType. For
 * text-style types that call appends webpageUrl to message. For image-bearing types it turns
 * bitMap or imageUrl into a local file path and stores that path back in imageUrl. Each path
 * reports an int code to the Handler through sendShareMessage. The model also holds the ordered
 * channel list and the per-channel icon URLs that ShareView reads to build its grid.
 */
package com.selvetix.group.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.share.util.ShareUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享参数Model
 * <p>
 * miniProgramPath:小程序的用户名和路径。当业务的分享平台是分享到小程序时，该参数需要传递
 * <p>
 * webpageUrl:分享到微博、短信、剪切板、更多按钮、邮件时，会拼接到信息之后
 */
public class ShareModel {

    private String title;
    private String message;
    private Bitmap bitMap;
    private String webpageUrl;
    private String imageUrl;

    // 用以存每个分享渠道icon的地址，key为ShareType的value
    private Map<Integer, String> iconMap = new HashMap<>();

    private boolean showResultToast = true;
    private String miniProgramPath;
    private List<ShareType> mCustomChannelTypes;//下游业务传入的channel type

    /**
     * Receives the codes from sendShareMessage; no constructor assigns it, so setHandler must run
     * before formatWithShareType or formatLocalUrlWithImageUrl.
     */
    private Handler mHandler;

    /**
     * Sets bitMap on the given model and hands the same bitmap back, so the constructor's task can
     * store the fetched image in one call.
     */
    public static Bitmap assignBitMap(final ShareModel model, Bitmap bitMap){
        model.setBitMap(bitMap);
        return bitMap;
    }

    /**
     * Stores the fields, then gives CorpTaskDispatcher.runBackGround a task that fetches a bitmap
     * for imageUrl through ShareUtil.getShareBitmap. bitMap is filled only when that task runs;
     * while it is still null, formatLocalUrlWithImageUrl takes the imageUrl branch.
     */
    public ShareModel(String title, String message, String webpageUrl, final String imageUrl) {
        this.title = title;
        this.message = message;
        this.webpageUrl = webpageUrl;
        this.imageUrl = imageUrl;

        CorpTaskDispatcher.runBackGround(new Runnable() {
            @Override
            public void run() {
                assignBitMap(ShareModel.this, ShareUtil.getShareBitmap(imageUrl));
            }
        });

        // Both constructors start from the default channel list, and setCustomChannelType only
        // ever replaces it with a non-empty list, so ShareView always has a list to iterate.
        mCustomChannelTypes = initDefaultChannelTypes();
    }

    /**
     * Takes a ready bitmap; imageUrl stays null until set, so formatLocalUrlWithImageUrl uses the
     * bitmap branch whenever bitMap is non-null.
     */
    public ShareModel(String title, String message, String webpageUrl, Bitmap bitMap) {
        this.title = title;
        this.message = message;
        this.webpageUrl = webpageUrl;
        this.bitMap = bitMap;

        mCustomChannelTypes = initDefaultChannelTypes();
    }

    /**
     * Builds a fresh list of ten types on each call, so callers may change it freely; the order
     * here is the order of cells in ShareView's grid.
     */
    public static List<ShareType> initDefaultChannelTypes(){
        List<ShareType> sharePlatformsList = new ArrayList<>();
        sharePlatformsList.add(ShareType.ShareTypeWeixinFriend);
        sharePlatformsList.add(ShareType.ShareTypeWeixinCircle);
        sharePlatformsList.add(ShareType.ShareTypeSinaWeibo);
        sharePlatformsList.add(ShareType.ShareTypeQQ);
        sharePlatformsList.add(ShareType.ShareTypeQQZone);
        sharePlatformsList.add(ShareType.ShareTypeSMS);
        sharePlatformsList.add(ShareType.ShareTypeEmail);
        sharePlatformsList.add(ShareType.ShareTypeCopy);
        sharePlatformsList.add(ShareType.ShareTypeIM);
        sharePlatformsList.add(ShareType.ShareTypeWXWork);
        return sharePlatformsList;
    }

    /**
     * Puts the code in arg1 and sends the message to mHandler. In this class, 1 follows a
     * successful download, 2 a failed one, and 3 every case in which no download took place.
     */
    private void sendShareMessage(int code) {
        Message message = mHandler.obtainMessage();
        message.arg1 = code;
        message.sendToTarget();
    }

    /**
     * 根据分享类型格式化imageUrl
     */
    public void formatLocalUrlWithImageUrl(Context context, ShareType type) {
        // A bitmap takes precedence over imageUrl. In either branch, imageUrl ends up holding a
        // local file path when a file is available, and otherwise keeps its previous value.
        final String shareRootPath = ShareUtil.getShareRootPath(context);

        //如bitmap存在，则先将bitmap保存到本地
        if (bitMap != null) {
            File file = new File(shareRootPath);
            ShareUtil.trimShareFile(file);
            final String imagePath = ShareUtil.generatorFileName(file);

            ShareUtil.saveMyBitmap(imagePath, bitMap);

            // imageUrl is replaced only if saving produced a file; code 3 is sent whether or not
            // the file was written.
            if (new File(imagePath).exists()) {
                setImageUrl(imagePath);
            }
            sendShareMessage(3);

            return;
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            // The cache file name is the ShareUtil.md5 result for the URL plus .jpg, so one URL
            // always maps to one path. For example, two calls with the same imageUrl download on
            // the first call and take the exists branch on the second.
            final String imagePath = shareRootPath + ShareUtil.md5(imageUrl) + ".jpg";

            File file = new File(imagePath);
            if (!file.exists()) {
                try {
                    // FileConvert writes the response body into the cache file's directory under
                    // its name; adapt().execute() returns the Response directly instead of through
                    // a callback, so this call waits for the download.
                    GetRequest<File> getRequest = OkGo.<File>get(imageUrl)
                            .converter(new FileConvert(file.getParentFile().getAbsolutePath(), file.getName()));

                    Response<File> response = getRequest.adapt().execute();

                    if (response != null && response.code() == 200) {
                        setImageUrl(imagePath);
                        sendShareMessage(1);
                    } else {
                        // Deleting the file on a non-200 reply or an exception keeps a partial or
                        // error body from passing the exists check on the next call and being used
                        // as the image.
                        file.delete();
                        sendShareMessage(2);
                    }
                } catch (Exception e) {
                    file.delete();
                    sendShareMessage(2);
                }
            } else {
                // A file cached by an earlier download is reused without a network call and
                // reported with code 3, not 1.
                setImageUrl(imagePath);
                sendShareMessage(3);
            }
        } else {
            // With neither a bitmap nor an imageUrl there is nothing to prepare, and the Handler
            // still receives code 3.
            sendShareMessage(3);
        }
    }

    //根据分享类型拼接信息并格式化imageUrl
    public void formatWithShareType(Context context, ShareType type) {
        switch (type) {
            case ShareTypeSinaWeibo:
            case ShareTypeSMS:
            case ShareTypeCopy:
            case ShareTypeOSMore:
            case ShareTypeEmail:
                if (!TextUtils.isEmpty(webpageUrl)) {
                    message = message + webpageUrl;
                }
                break;
            default:
        }

        // Image-bearing types go through formatLocalUrlWithImageUrl, which sends its own code; all
        // others, including SMS, Copy and OSMore, get code 3 at once. SinaWeibo and Email appear
        // in both switches, so they receive both the link and the image.
        switch (type) {
            case ShareTypeSinaWeibo:
            case ShareTypeEmail:
            case ShareTypeWeixinCircle:
            case ShareTypeWeixinFriend:
            case ShareTypeQQ:
            case ShareTypeQQZone:
            case ShareTypeWXWork:
                formatLocalUrlWithImageUrl(context, type);
                break;
            default:
                sendShareMessage(3);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Bitmap getBitMap() {
        return bitMap;
    }

    public void setBitMap(Bitmap bitMap) {
        this.bitMap = bitMap;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public void setWebpageUrl(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    /**
     * Keyed by ShareType.getValue(); ShareView uses a non-empty URL here as the cell icon in place
     * of the built-in drawable. setIconMap may store null, in which case ShareView falls back to
     * the built-in icons.
     */
    public Map<Integer, String> getIconMap() {
        return iconMap;
    }

    public void setIconMap(Map<Integer, String> iconMap) {
        this.iconMap = iconMap;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isShowResultToast() {
        return showResultToast;
    }

    public void setShowResultToast(boolean showResultToast) {
        this.showResultToast = showResultToast;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public String getMiniProgramPath() {
        return miniProgramPath;
    }

    public void setMiniProgramPath(String miniProgramPath) {
        this.miniProgramPath = miniProgramPath;
    }

    @Override
    public String toString() {
        return "ShareModel title:"
                + title
                + " message:"
                + message
                + " webpageUrl:"
                + webpageUrl
                + " imageUrl:"
                + imageUrl
                + " bitmap:"
                + bitMap;
    }

    /**
     * 设置/获取业务方提供的特定渠道
     */
    public void setCustomChannelType(List<ShareType> channelType){
        // Removes ShareTypeCancel and ShareTypeNone from the caller's own list, which is then
        // stored as that same object. List.remove(Object) drops only the first occurrence of each
        // type. If nothing remains, for example when the list held only ShareTypeCancel, the
        // previous channel list is kept.
        channelType.remove(ShareType.ShareTypeCancel);
        channelType.remove(ShareType.ShareTypeNone);
        if (channelType.size() > 0){
            mCustomChannelTypes = channelType;
        }
    }

    /**
     * Returns the stored list itself, so changes made through it alter what ShareView builds next.
     */
    public List<ShareType> getCustomChannelTypes(){
        return this.mCustomChannelTypes;
    }
}
