package com.selvetix.group.model.handler;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.permission.IPermissionCallBack;
import com.selvetix.group.corpfoundation.permission.PermissionUtil;
import com.selvetix.group.corpfoundation.permission.RationaleType;
import com.selvetix.group.corpfoundation.ui.IOSConfirm;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.MessageHandler;
import com.selvetix.group.leoma.ResponseStatusCode;
import com.selvetix.group.leoma.WebViewOperationDelegate;
import com.selvetix.group.model.dto.Contact;
import com.selvetix.group.model.protocol.OnPayFinishListener;
import com.selvetix.group.model.protocol.OnPickListener;
import com.selvetix.group.model.share.AlipayApi;
import com.selvetix.group.model.share.ShareOpenApp;
import com.selvetix.group.share.ShareManager;
import com.selvetix.group.share.ShareModel;
import com.selvetix.group.share.ShareResult;
import com.selvetix.group.share.ShareType;
import com.selvetix.group.share.qq.QQApi;
import com.selvetix.group.share.wechat.WeChatApi;
import com.selvetix.group.share.weibo.WeiboApi;
import com.selvetix.group.share.wxwork.WXWorkApi;
import com.selvetix.group.ui.activity.BaseCorpActivity;
import com.selvetix.group.util.AppUtils;
import com.selvetix.group.util.BadgeUtils;
import com.selvetix.group.util.ContactUtil;
import com.selvetix.group.util.DialogUtils;
import com.selvetix.htkjtrip.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Business {
    public static MessageHandler alipay_deal() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                //处理消息
                try {
                    AlipayApi.generate(CorpConfig.appContext);
                    if (interactionData == null) {
                        return finishHandler(ResponseStatusCode.Illegal, false);
                    }
                    JsonParser parser = new JsonParser();
                    JsonObject object = parser.parse(JsonUtils.toJson(interactionData.getData())).getAsJsonObject();
                    String sign = null;
                    String signType = null;
                    String orderDetail = null;
                    if (object.has("sign")) {
                        sign = object.get("sign").getAsString();
                    }
                    if (object.has("signType")) {
                        signType = object.get("signType").getAsString();
                    }
                    if (object.has("orderDetail")) {
                        orderDetail = object.get("orderDetail").getAsString();
                    }
                    if (signType == null) {
                        //默认RSA
                        signType = "RSA";
                    }
                    if (sign == null || orderDetail == null) {
                        return finishHandler(ResponseStatusCode.Illegal, false);
                    }
                    prepareAsyncExecute();
                    String payInfo = orderDetail + "&sign=\"" + URLEncoder.encode(sign, "utf-8").replace("+", "%2B") + "\"" + "&sign_type=\"" + signType + "\"";
                    AlipayApi.generate().pay(payInfo, new OnPayFinishListener() {
                                @Override
                                public void finishWithResult(String resultStatus) {
                                    Leoma.getInstance().removeHandlerFromMap("Business.alipay_deal");
                                    if (TextUtils.equals(resultStatus, "9000")) {
                                        finishHandler(ResponseStatusCode.Success,true);
                                    } else {
                                        if (TextUtils.equals(resultStatus, "8000") || TextUtils.equals(resultStatus, "6004")) {
                                            finishHandler(ResponseStatusCode.Error,false);
                                        } else if (TextUtils.equals(resultStatus, "6001")) {
                                            finishHandler(ResponseStatusCode.Cancel,false);
                                        } else {
                                            finishHandler(ResponseStatusCode.Fail,false);
                                        }
                                    }
                                }
                            }
                    );
                } catch (Exception e) {
                    finishHandler(ResponseStatusCode.Error, false);
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * 支付宝是否安装
     */
    public static MessageHandler alipay_is_installed() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                boolean isInstall = AlipayApi.generate(CorpContextHolder.getContext()).isInstalled();
                if (!isInstall) {
                    try {
                        Activity curr = ActivityStack.Instance().curr();
                        IOSConfirm.Builder builder = new IOSConfirm.Builder(curr);
                        builder.setMessage(MyContextWrapper.getContextWrapper().getString(R.string.tips_install_alipay));
                        builder.setPositiveButton(MyContextWrapper.getContextWrapper().getString(com.ctrip.ct.corpdebug.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse("https://d.alipay.com");
                                        CorpContextHolder.getContext().startActivity(new Intent("android.intent.action.VIEW", uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton(MyContextWrapper.getContextWrapper().getString(com.ctrip.ct.corpdebug.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        Dialog confirm = builder.createConfirm();
                        confirm.setCancelable(false);
                        confirm.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return finishHandler(ResponseStatusCode.Success,isInstall);
            }
        };
    }


    /**
     * 离马端通知终止app
     */
    public static MessageHandler app_terminate() {
        return new MessageHandler() {
            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                //离马通知终止app，走app退出流程
                CorpTaskDispatcher.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showConfirmExitAppDialog(CorpEngine.currentActivity());
                    }
                });
                return null;
            }
        };
    }

    /**
     * 通讯录上传
     */
    public static MessageHandler device_contacts() {
        return new MessageHandler() {
            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                if(AppUtils.checkPermission(Manifest.permission.READ_CONTACTS) && AppUtils.checkPermission(Manifest.permission.READ_PHONE_STATE)){
                    CorpTaskDispatcher.runBackGround(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, StringBuilder> map = ContactUtil.getFormatContactMap();
                            if(map != null && map.size() > 0){
                                finishHandler(ResponseStatusCode.Success, map);
                            } else {
                                finishHandler(ResponseStatusCode.Fail, map);
                            }
                        }
                    });
                }else{
                    if (Leoma.getInstance().isPermissionChecked(Manifest.permission.READ_CONTACTS)
                            || Leoma.getInstance().isPermissionChecked(Manifest.permission.READ_PHONE_STATE)) {
                        finishHandler(ResponseStatusCode.Deny, null);
                        return null;
                    }

                    PermissionUtil.requestPermissions(ActivityStack.Instance().curr(), new IPermissionCallBack() {
                        @Override
                        public void onPermissionsGranted(boolean allGranted, List<String> deniedPermissions) {
                            if(allGranted) {
                                Leoma.getInstance().LeomaInterActionDispatcher(interactionData, webView);
                            }
                        }
                    }, new RationaleType[]{RationaleType.CONTACTS}, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE});
                }
                return null;
            }
        };
    }

    /**
     * h5打开系统浏览器
     */
    public static MessageHandler open_url() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String url = interactionData.getData() == null ? null : interactionData.getData().toString();

                if(TextUtils.isEmpty(url)) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }

                if(!url.startsWith("http") && !url.startsWith("https")) {
                    url = CorpEngine.homeLocation().getScheme() + "://" + url;
                }

                Intent intent= new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                CorpConfig.appContext.startActivity(Intent.createChooser(intent , "请选择浏览器").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }

    /**
     * 分享
     */

    public static MessageHandler platform_share() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                try {

                    JSONObject jsonObject = new JSONObject(JsonUtils.toJson(interactionData.getData()));
                    if(!jsonObject.has("platform")){
                        return finishHandler(ResponseStatusCode.Error, null);
                    }
                    ShareOpenApp shareModel = JsonUtils.fromJson(jsonObject.toString(), ShareOpenApp.class);

                    if(!TextUtils.isEmpty(shareModel.getShareImg())  || !TextUtils.isEmpty(shareModel.getShareInfo()) || !TextUtils.isEmpty(shareModel.getShareUrl())){

                        ShareModel share = new ShareModel(shareModel.getShareTitle(), shareModel.getShareInfo(), shareModel.getShareUrl(), shareModel.getShareImg());

                        new ShareManager(CorpEngine.currentActivity()).doOneShare(share, shareModel.getShareType(), new ShareManager.CTShareResultListener() {
                            @Override
                            public void onShareResultBlock(ShareResult result, ShareType shareType, String message) {
                                Leoma.getInstance().removeHandlerFromMap("Business.platform_share");
                            }
                        });
                        if(shareModel.getPlatform() == 1){
                            Leoma.getInstance().removeHandlerFromMap("Business.platform_share");
                        }
                    }else {
                        // 无分享内容时仅打开对应平台的app
                        switch (shareModel.getPlatform()) {
                            case 0:
                                WeChatApi.generate(CorpEngine.currentActivity()).openAPP();
                                break;
                            case 2:
                                WeChatApi.generate(CorpEngine.currentActivity()).openAPP();
                                break;
                            case 1:
                                try {
                                    WeiboApi.generate(CorpEngine.currentActivity()).openApp();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                break;
                            case 3:
                                QQApi.generate(CorpEngine.currentActivity()).openAPP();
                                break;
                            case 6:
                                WXWorkApi.generate(CorpEngine.currentActivity()).openAPP();
                                break;
                        }
                        Leoma.getInstance().removeHandlerFromMap("Business.platform_share");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return finishHandler(ResponseStatusCode.Fail, null);
                }
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }

    private static void onAppNotInstalled(WebViewOperationDelegate webView, String errorMsg, String callbackId) {
        if (errorMsg == null) {
            errorMsg = "";
        }

        if (!TextUtils.isEmpty(callbackId)) {
            webView.executeJS(callbackId + "(0,2," + JSONObject.quote(errorMsg) + ")", null);
        }
    }

    public static MessageHandler unhandle_order_count() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String manufacturer = Build.MANUFACTURER;

                if(manufacturer.equalsIgnoreCase("Xiaomi")) {

                } else if(manufacturer.equalsIgnoreCase("HUAWEI")) {
                    Double count = (Double) interactionData.getData();
                    BadgeUtils.setHWBadge(count.intValue());
                }
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }

    /**
     * 系统通讯录
     */
    public static MessageHandler system_contacts() {
        return new MessageHandler() {
            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                if(AppUtils.checkPermission(Manifest.permission.READ_CONTACTS) && AppUtils.checkPermission(Manifest.permission.READ_PHONE_STATE)){
                    Activity activity = CorpEngine.currentActivity();
                    if(activity instanceof BaseCorpActivity){
                        //1001：选择联系人的请求码
                        activity.startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), 1001);
                        ((BaseCorpActivity) activity).setPickListener(new OnPickListener() {
                            @Override
                            public void onPickFinish(Contact contact) {
                                Leoma.getInstance().removeHandlerFromMap("Business.system_contacts");
                                finishHandler(ResponseStatusCode.Success, contact);
                            }

                            @Override
                            public void onPickCancel() {
                                finishHandler(ResponseStatusCode.Cancel, null);
                            }
                        });
                    }else{
                        finishHandler(ResponseStatusCode.Fail, null);
                    }
                }else{
                    if (Leoma.getInstance().isPermissionChecked(Manifest.permission.READ_CONTACTS)
                            || Leoma.getInstance().isPermissionChecked(Manifest.permission.READ_PHONE_STATE)) {
                        finishHandler(ResponseStatusCode.Deny, null);
                        return null;
                    }
                    final Activity activity = CorpEngine.currentActivity();
                    if(activity instanceof BaseCorpActivity) {
                        PermissionUtil.requestPermissions(CorpEngine.currentActivity(), new IPermissionCallBack() {
                            @Override
                            public void onPermissionsGranted(boolean allGranted, List<String> deniedPermissions) {
                                CorpLog.e("onPermissionsGranted", allGranted + "");
                                if(!allGranted) {
                                    finishHandler(ResponseStatusCode.Deny, null);
                                } else {
                                    //1001：选择联系人的请求码
                                    activity.startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), 1001);
                                    ((BaseCorpActivity) activity).setPickListener(new OnPickListener() {
                                        @Override
                                        public void onPickFinish(Contact contact) {
                                            Leoma.getInstance().removeHandlerFromMap("Business.system_contacts");
                                            finishHandler(ResponseStatusCode.Success, contact);
                                        }

                                        @Override
                                        public void onPickCancel() {
                                            finishHandler(ResponseStatusCode.Cancel, null);
                                        }
                                    });
                                }
                                Leoma.getInstance().addCheckedPermission(Manifest.permission.READ_CONTACTS);
                                Leoma.getInstance().addCheckedPermission(Manifest.permission.READ_PHONE_STATE);
                            }
                        }, new RationaleType[]{RationaleType.CONTACTS}, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE});
                    }else{
                        finishHandler(ResponseStatusCode.Fail, null);
                    }
                }
                return null;
            }
        };
    }
}
