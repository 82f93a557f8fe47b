/*
 * Runs a share to one channel in two stages joined by a Handler. A do*Share call opens the
 * ShareView dialog, and picking an item, or calling doOneShare directly, reaches startToShare.
 * startToShare checks that the channel is available, stores the type, model and result listener in
 * fields, gives the model mHandler and asks it to format itself. When a message with a known arg1
 * code arrives, performShare runs shareFromShareType, which rechecks availability and routes to
 * the channel, handing the result listener to entry activities through their static fields. Copy
 * and WXWork report success directly, and a dialog cancel reports a cancel result.
 */
package com.selvetix.group.share;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.share.qq.QQApi;
import com.selvetix.group.share.system.EmailEntryActivity;
import com.selvetix.group.share.system.QQEntryActivity;
import com.selvetix.group.share.system.SMSEntryActivity;
import com.selvetix.group.share.system.WeiboEntryActivity;
import com.selvetix.group.share.util.ShareUtil;
import com.selvetix.group.share.wechat.WeChatApi;
import com.selvetix.group.share.weibo.WeiboApi;
import com.selvetix.group.share.wxapi.WXBaseEntryActivity;
import com.selvetix.group.share.wxwork.WXWorkApi;
import com.selvetix.htkjtrip.share.R;

import org.greenrobot.eventbus.EventBus;

public class ShareManager {
    /**
     * Only these three arg1 codes are acted on by mHandler, and all of them lead to the same
     * performShare call, so formatting success and failure both go on to share.
     */
    public static final int    DOWNLOAD_SUCCESS    = 1;
    public static final int    DOWNLOAD_FAIL       = 2;
    public static final int    DOWNLOAD_NOT        = 3;
    public static final int    SHARE_TO_CLIPBOARD  = 5;
    public static final int    SHARE_TO_WXWORK     = 6;
    public static final int    SHARE_TO_SMS        = 7;

    private CTShareClickListener mShareClickListener;    //点击Item类型


    /*点击事件回调,自定义点击事件实现该接口*/
    public interface CTShareClickListener {
        /**
         * Called after a channel is dispatched, and only when the channel passed the availability
         * check.
         */
        void doClick(ShareType ShareType);
    }

    /**
     * Asked once with ShareTypeOSMore for the model that builds the dialog, then again for each
     * selected type.
     */
    public interface CTShareDataSourceListener {
        ShareModel getShareModel(ShareType shareType);
    }

    /**
     * Receives a cancel result from the dialog and an immediate success for copy and WXWork; for
     * other channels it is handed to their entry activity.
     */
    public interface CTShareResultListener {
        void onShareResultBlock(ShareResult shareResult, ShareType shareType, String message);
    }

    /**
     * Type, model and listener are written by startToShare and read later when mHandler fires; a
     * second startToShare before then replaces them, so the pending share runs with the newer
     * values.
     */
    private       Context            mContext;
    private ShareType mShareType;
    private ShareModel       mShareModel;

    private CTShareResultListener mShareResultListener;
    /**
     * Handler() binds to the constructing thread's Looper, so a ShareManager must be built on a
     * thread that has one, such as the main thread; messages with other arg1 values are ignored
     * and no share starts.
     */
    private Handler               mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.arg1) {
                case DOWNLOAD_SUCCESS:
                case DOWNLOAD_FAIL:
                case DOWNLOAD_NOT:
                    performShare(ShareManager.this);
                    break;

            }
        }
    };

    public ShareManager(Context context) {
        this.mContext = context;

        // Channel APIs are generated up front; WeChat and WXWork are generated again at share
        // time.
        initSDKApi();
    }

    /**
     * The label and text come from the caller: shareFromShareType passes the message as the label
     * and the webpage URL as the copied text. mShareResultListener must already be set, as
     * startToShare does.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyToClipboard(String tag, String copy) {

        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        //构建ClipData对象，传入标签和内容
        ClipData clip = ClipData.newPlainText(tag, copy);

        clipboard.setPrimaryClip(clip);
        ShareUtil.showToast(mContext, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_copy_success_hint));
        mShareResultListener.onShareResultBlock(ShareResult.CTShareResultSuccess, ShareType.ShareTypeCopy, mContext.getResources().getString(R.string.share_sdk_success));
    }

    private void initSDKApi() {
        // An exception from any generate call skips the calls after it and is only logged, so
        // construction still succeeds.
        try {
            WeiboApi.generate(mContext);
            WeChatApi.generate(mContext);
            WXWorkApi.generate(mContext);
            QQApi.generate(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ShareManager", String.valueOf(e.getMessage()));
        }
    }

    /**
     * With no context, nothing is shown and no callback fires.
     */
    private void openShareWindow(ShareView.ShareItemButtonSelectedListener shareItemButtonSelectedListener, ShareModel shareModel, CTShareResultListener resultListener) {
        if (mContext == null) {
            return;
        }
        ShareView.ShareCancelButtonClickedListener shareCancelButtonClickedListener = new ShareView.ShareCancelButtonClickedListener() {
            @Override
            public void onCancelButtonClicked() {
                resultListener.onShareResultBlock(ShareResult.CTShareResultCancel, ShareType.ShareTypeCancel, "收起浮层");
            }
        };
        // ShareView.mDialog is static, so a window still open from any manager is closed first,
        // leaving one dialog at a time.
        if (ShareView.mDialog != null) {
            ShareView.mDialog.dismiss();
        }
        ShareView.showShareView(this.mContext, shareModel, shareItemButtonSelectedListener, shareCancelButtonClickedListener);
        // Every dismissal, however it happens, posts a ShareEvent on the default EventBus; if
        // showShareView left mDialog null, no event is posted.
        if (ShareView.mDialog != null) {
            ShareView.mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EventBus.getDefault().post(new ShareEvent());
                }
            });
        }
    }

    /**
     * 短信类型的分享
     * 将分享文本内容传入到SMSEntryActivity中
     *
     * @param shareModel
     */
    private void sendsms(ShareModel shareModel) {
        Intent intent = new Intent(this.mContext, SMSEntryActivity.class);
        intent.putExtra("sms_show_result_toast", shareModel.isShowResultToast());
        intent.putExtra("sms_share_content", shareModel.getMessage());
        // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity; the same holds for
        // the email, QQ and Weibo intents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 开始分享
     */
    private void shareFromShareType() {

        // Availability is checked again because formatting runs between startToShare and here; if
        // the check now fails, only a toast shows, with no result callback and no click callback.
        if (ShareUtil.isShowShareBtWithShareType(mShareType)) {
            switch (mShareType) {
                case ShareTypeWeixinFriend:
                    //给WXBaseEntryActivity进行赋值操作
                    WXBaseEntryActivity.mShareResultListener = mShareResultListener;
                    WXBaseEntryActivity.shareTypeEnum = mShareType;
                    WXBaseEntryActivity.isShowResultToast = mShareModel.isShowResultToast();
                    WeChatApi.generate(mContext).shareToWeChat(mShareModel);
                    break;
                case ShareTypeWeixinCircle:
                    WXBaseEntryActivity.mShareResultListener = mShareResultListener;
                    WXBaseEntryActivity.shareTypeEnum = mShareType;
                    WXBaseEntryActivity.isShowResultToast = mShareModel.isShowResultToast();
                    WeChatApi.generate(mContext).shareToTimeLine(mShareModel);
                    break;
                case ShareTypeSinaWeibo:
                    // These static fields persist after the share and are overwritten by the next
                    // share to the same entry activity.
                    WeiboEntryActivity.shareResultListener = mShareResultListener;
                    WeiboEntryActivity.shareTypeEnum = mShareType;
                    shareToWeibo(mShareModel);
                    break;
                case ShareTypeQQ:
                    QQEntryActivity.shareTypeEnum = mShareType;
                    QQEntryActivity.shareResultListener = mShareResultListener;
                    shareToQQ(mShareModel);
                    break;
                case ShareTypeEmail:
                    EmailEntryActivity.shareTypeEnum = mShareType;
                    EmailEntryActivity.shareResultListener = mShareResultListener;
                    shareToEmail(mShareModel);
                    break;
                case ShareTypeSMS:
                    SMSEntryActivity.shareTypeEnum = mShareType;
                    SMSEntryActivity.shareResultListener = mShareResultListener;
                    sendsms(mShareModel);
                    break;

                case ShareTypeCopy:
                    copyToClipboard(mShareModel.getMessage(), mShareModel.getWebpageUrl());
                    break;
                case ShareTypeWXWork:
                    // Success is reported right after the call returns, without waiting for any
                    // reply from the WXWork side.
                    WXWorkApi.generate(mContext).shareToWXWork(mShareModel);
                    mShareResultListener.onShareResultBlock(ShareResult.CTShareResultSuccess, mShareType, MyContextWrapper.getContextWrapper().getString(R.string.share_sdk_success));
                    break;
                // Types without a case do nothing here, yet they still reach the click listener
                // below.
                default:
                    break;
            }
            if (mShareClickListener != null) {
                mShareClickListener.doClick(mShareType);
            }
        } else {
            ShareUtil.showToast(this.mContext, MyContextWrapper.wrap(this.mContext, com.selvetix.group.corpfoundation.base.Config.CURRENT_LANGUAGE).getResources().getString(R.string.share_sdk_app_not_install));
        }
    }

    /**
     * 分享到邮件
     *
     * @param shareModel
     */
    private void shareToEmail(ShareModel shareModel) {
        Intent intent = new Intent(this.mContext, EmailEntryActivity.class);
        intent.putExtra("email_share_title", shareModel.getTitle());
        intent.putExtra("email_share_content", shareModel.getMessage());
        intent.putExtra("email_share_image_url", shareModel.getImageUrl());
        intent.putExtra("email_share_webpage_url", shareModel.getWebpageUrl());
        intent.putExtra("email_show_result_toast", shareModel.isShowResultToast());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 分享到QQ
     * 将分享内容传入到EntryActivity中
     *
     * @param shareModel
     */
    private void shareToQQ(ShareModel shareModel) {
        Intent i = new Intent(this.mContext, QQEntryActivity.class);
        i.putExtra("qq_share_title", shareModel.getTitle());
        i.putExtra("qq_share_content", shareModel.getMessage());
        i.putExtra("qq_share_image_url", shareModel.getImageUrl());
        try {
            // getByteCount is rows times bytes per row, so a 400x300 ARGB_8888 bitmap (480,000
            // bytes) is attached, while a 512x512 one (1,048,576 bytes) is left out. A null bitmap
            // throws here, is caught, and the intent goes without an image.
            Bitmap bitmap = shareModel.getBitMap();
            //图片转码后必须小于512K
            if (bitmap.getByteCount() < 512 * 1024) {
                i.putExtra("qq_share_image_bitmap", shareModel.getBitMap());

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        i.putExtra("qq_share_webpage_url", shareModel.getWebpageUrl());
        i.putExtra("qq_show_result_toast", shareModel.isShowResultToast());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }


    /**
     * 分享到微博
     *
     * @param shareModel
     */
    private void shareToWeibo(ShareModel shareModel) {
        Intent intent = new Intent(this.mContext, WeiboEntryActivity.class);
        intent.putExtra("weiboo_share_title", shareModel.getTitle());
        intent.putExtra("weiboo_share_content", shareModel.getMessage());
        intent.putExtra("weiboo_share_image_url", shareModel.getImageUrl());
        try {
            // The same 524,288-byte limit and null handling apply as for QQ, under the weiboo_
            // keys.
            Bitmap bitmap = shareModel.getBitMap();
            //图片转码后必须小于512K
            if (bitmap.getByteCount() < 512 * 1024) {
                intent.putExtra("weiboo_share_image_bitmap", shareModel.getBitMap());

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        intent.putExtra("weiboo_share_webpage_url", shareModel.getWebpageUrl());
        intent.putExtra("weiboo_show_result_toast", shareModel.isShowResultToast());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mContext.startActivity(intent);
    }


    /**
     * 启动分享
     *
     * @param shareType   分享渠道类型
     * @param shareModel  分享内容实体
     * @param resultBlock 分享结果回调
     */
    private void startToShare(ShareType shareType, ShareModel shareModel, CTShareResultListener resultBlock) {
        Log.d("ShareManager", "startToShare: " + shareModel);
        // Shows a fixed Chinese toast and returns without any result callback.
        if (shareType == null || shareModel == null) {
            ShareUtil.showToast(mContext, "内容为空，分享失败");
            return;
        }
        if (isThirdAppInstallWithShareType(shareType)) {
            mShareType = shareType;
            mShareModel = shareModel;
            mShareResultListener = resultBlock;
            // The handler must be set before formatting starts, since formatting signals
            // completion through it.
            mShareModel.setHandler(mHandler);
            //按分享渠道类型格式化分享内容，完成后经mHandler回调开始分享
            mShareModel.formatWithShareType(mContext, mShareType);
        } else {
            // No fields change and no callback fires when the channel is unavailable.
            ShareUtil.showToast(mContext, MyContextWrapper.wrap(this.mContext, com.selvetix.group.corpfoundation.base.Config.CURRENT_LANGUAGE).getResources().getString(R.string.share_sdk_app_not_install));
        }

    }

    /**
     * 执行通用分享
     *
     * @param shareModel
     */
    public void doCommonShare(final ShareModel shareModel, final CTShareResultListener resultListener) {
        // ShareView.shareTypes is static, so each entry point sets it before the window opens;
        // otherwise the value from an earlier doCustomShare call would remain.
        ShareView.shareTypes = 0; //返回默认值
        ShareView.ShareItemButtonSelectedListener shareItemButtonSelectedListener = new ShareView.ShareItemButtonSelectedListener() {
            @Override
            public void onItemButtonSelected(ShareType shareType) {
                // Every selected channel shares the same model passed in.
                ShareManager.dispatchShare(ShareManager.this, shareType, shareModel, resultListener);
            }
        };

        openShareWindow(shareItemButtonSelectedListener, shareModel, resultListener);
    }

    /**
     * @param dataSourceListener
     * @param resultListener
     */
    public void doCustomShare(final CTShareDataSourceListener dataSourceListener, final CTShareResultListener resultListener) {
        ShareView.shareTypes = 0;     //返回默认值
        ShareModel shareModel = dataSourceListener.getShareModel(ShareType.ShareTypeOSMore);
        ShareView.ShareItemButtonSelectedListener shareItemButtonSelectedListener = new ShareView.ShareItemButtonSelectedListener() {
            @Override
            public void onItemButtonSelected(ShareType shareType) {
                // The data source is asked again for each channel; a null model makes startToShare
                // show its failure toast.
                ShareModel shareModel = dataSourceListener.getShareModel(shareType);
                ShareManager.dispatchShare(ShareManager.this, shareType, shareModel, resultListener);
            }
        };

        openShareWindow(shareItemButtonSelectedListener, shareModel, resultListener);
    }

    public void doCustomShare(final CTShareDataSourceListener dataSourceListener, final CTShareResultListener resultListener, int shareTypes){
        // The caller's value is stored in ShareView's static field before the dialog is built;
        // otherwise this matches the two-argument form.
        ShareView.shareTypes = shareTypes;
        ShareModel shareModel = dataSourceListener.getShareModel(ShareType.ShareTypeOSMore);
        ShareView.ShareItemButtonSelectedListener shareItemButtonSelectedListener = new ShareView.ShareItemButtonSelectedListener() {
            @Override
            public void onItemButtonSelected(ShareType shareType) {
                ShareModel shareModel = dataSourceListener.getShareModel(shareType);
                ShareManager.dispatchShare(ShareManager.this, shareType, shareModel, resultListener);
            }
        };

        openShareWindow(shareItemButtonSelectedListener, shareModel, resultListener);
    }

    public static void dispatchShare(ShareManager shareManager, ShareType shareType, ShareModel shareModel, CTShareResultListener resultListener) {
        // Static entry used by the dialog's selection listeners to reach the private startToShare.
        shareManager.startToShare(shareType, shareModel, resultListener);
    }

    /**
     * 开始分享
     *
     * @param shareManager
     */
    public static void performShare(ShareManager shareManager) {
        // Called from mHandler once formatting reports back.
        shareManager.shareFromShareType();
    }



    public void doOneShare(ShareModel shareModel, ShareType shareType, CTShareResultListener resultListener) {
        // Skips the dialog, so no cancel result and no ShareEvent come from this path.
        startToShare(shareType, shareModel, resultListener);
    }


    /**
     * 判断分享渠道类型，注意是否可以分享
     *
     * @param shareType 分享渠道类型
     * @return true表示安装，可以分享，false表示第三方未安装APP
     */
    public boolean isThirdAppInstallWithShareType(ShareType shareType) {
        // shareFromShareType repeats this same check after formatting.
        return ShareUtil.isShowShareBtWithShareType(shareType);
    }

    /**
     * 设置点击事件
     *
     * @param mShareClickListener
     */
    public void setShareClickListener(CTShareClickListener mShareClickListener) {
        // May be null; shareFromShareType checks it before calling.
        this.mShareClickListener = mShareClickListener;
    }
}
