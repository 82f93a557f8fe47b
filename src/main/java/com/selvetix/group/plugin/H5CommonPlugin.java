/*
 * Exposes native device, cache, permission, navigation, sharing, SMS and QR-scan functions to
 * JavaScript in a web view through @JavascriptInterface methods. Each entry point takes a JSON
 * string from the page, parses it and calls the matching native helper. Asynchronous results go
 * back to the page by executing callbackName(jsonResult) on the WebViewOperationDelegate given to
 * the constructor. Work that needs an activity is moved to the UI thread, and the current activity
 * is looked up at call time rather than stored. Most parse errors are caught and printed.
 */
package com.selvetix.group.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.newpermission.PermissionUtilNew;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.WebViewOperationDelegate;
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.leoma.model.NavigationBarModel;
import com.selvetix.group.model.BackEnent;
import com.selvetix.group.model.handler.NativeStorage;
import com.selvetix.group.model.share.ShareOpenApp;
import com.selvetix.group.scan.ScanActivity;
import com.selvetix.group.share.ShareManager;
import com.selvetix.group.share.ShareModel;
import com.selvetix.group.share.ShareResult;
import com.selvetix.group.share.qq.QQApi;
import com.selvetix.group.share.wechat.WeChatApi;
import com.selvetix.group.share.weibo.WeiboApi;
import com.selvetix.group.share.wxwork.WXWorkApi;
import com.selvetix.group.ui.activity.SimpleWebViewActivity;
import com.selvetix.group.util.AppUtils;
import com.selvetix.group.util.CacheManager;
import com.selvetix.group.util.DeviceUtils;
import com.selvetix.group.util.SharedPrefUtils;
import com.selvetix.group.util.ThreadUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class H5CommonPlugin {
    /**
     * The delegate that every JavaScript callback goes through; it is fixed at construction and
     * also handed out by getWebView for the anonymous callback classes.
     */
    private WebViewOperationDelegate wv;

    public H5CommonPlugin(WebViewOperationDelegate wv) {
        this.wv = wv;
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return AppUtils.getDeviceInfo().toString();
    }

    /**
     * 清除缓存
     */
    @JavascriptInterface
    public void appClearCache() {
        // clear webResource dir
        File filePath = new File(CorpConfig.WEBRESOURCE_FILE_PATH);
        // Each deletion step catches its own IOException, so a folder that fails to delete does
        // not stop the remaining prefs and caches from being cleared.
        try {
            FileUtils.deleteDirectory(filePath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        //clear corp sites sharedpref
        SharedPrefUtils.getCompleteCorpSitesPref().edit().clear().commit();
        //clear cache folder
        File cacheFile = new File(CorpConfig.CACHE_FOLDER);
        try {
            FileUtils.deleteDirectory(cacheFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // clear java cache
        CacheManager.Companion.getInstance().clearAllCache();
        // clear corpSite cache
        if (!TextUtils.isEmpty(CorpConfig.CORPSITES)) {
            // CORPSITES is a JSON object whose keys name sites and whose values hold a version;
            // each site's prefs file name is built from both.
            try {
                JSONObject corpSitesJSON = new JSONObject(CorpConfig.CORPSITES);
                Iterator<String> keys = corpSitesJSON.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Example: key "app/home" with version "2" gives the prefs name "app_home_2".
                    String sharedPrefKey = key.replace("/", "_") + "_" + corpSitesJSON.getJSONObject(key).optString("version");
                    if (sharedPrefKey.endsWith("/"))
                        sharedPrefKey = sharedPrefKey.replace("/", "");
                    SharedPreferences sharedPreferences = SharedPreferenceUtils.getSharedPreferences(sharedPrefKey);
                    // A null result from SharedPreferenceUtils is skipped, so an unknown site does
                    // not break the loop.
                    if (sharedPreferences != null) {
                        sharedPreferences.edit().clear().commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //clear guide images sharedpref
        SharedPrefUtils.saveGuideImages("");
        //clear custom sharedpref
        SharedPrefUtils.getCustomResourcePref().edit().clear().commit();
        //clear H5NativeStorage
        CorpConfig.appContext.getSharedPreferences("NativeStorage", 0).edit().clear().apply();
        // Clearing the persisted NativeStorage prefs is not enough on its own, so the in-memory
        // sessions map is emptied as well.
        NativeStorage.sessions.clear();
    }

    /**关闭当前页面*/
    @JavascriptInterface
    public void closePage() {
        // The current activity is read on the UI thread when the task runs, and nothing happens if
        // there is none.
        ThreadUtils.runOnUIThread(() -> {
            if (CorpEngine.currentActivity() != null) {
                CorpEngine.currentActivity().finish();
            }
        });
    }

    /**
     * 公共的拨打电话
     */
    @JavascriptInterface
    public void makeCall(String phone) {
        // Empty or null numbers are dropped before reaching CommonPluginHelper.
        if (TextUtils.isEmpty(phone)) return;
        CommonPluginHelper.getInstance().makeCall(phone);
    }

    /**
     * 检查权限
     *
     * @param permissionParamStr {"permissionList":[]}
     */
    @JavascriptInterface
    public String checkPermission(final String permissionParamStr) {
        // Each requested name maps to 1 if granted and 0 if not. The map is serialized as the
        // return value, so the page gets its answer synchronously.
        Map<String, Integer> permissionMap = new HashMap<>();
        try {
            final JSONObject jsonObject = new JSONObject(permissionParamStr);
            JSONArray permissionJsonArray = jsonObject.optJSONArray("permissionList");
            if (permissionJsonArray != null && permissionJsonArray.length() > 0) {
                for (int i = 0; i < permissionJsonArray.length(); i++) {
                    final String permissionType = permissionJsonArray.optString(i);
                    try {
                        // A name that is not a PermissionTypeEnum constant makes valueOf throw.
                        // The inner catch skips only that entry, so the other names in the list
                        // are still reported.
                        final PermissionTypeEnum permissionTypeEnum = PermissionTypeEnum.valueOf(permissionType);
                        boolean result = H5PermissionManager.getInstance().checkPermission(permissionTypeEnum);
                        permissionMap.put(permissionType, result ? 1 : 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON or a missing list leaves the map empty, and that empty map is still
            // serialized and returned.
            e.printStackTrace();
        }
        return JsonUtils.toJson(permissionMap);
    }

    /**
     * 发起权限申请
     *
     * @param permissionParamStr {"permission":"","callback":""}
     */
    @JavascriptInterface
    public void requestPermissions(final String permissionParamStr) {
        try {
            final JSONObject jsonObject = new JSONObject(permissionParamStr);
            final String callBack = jsonObject.optString("callback");
            // valueOf runs before the UI hop, so an unknown permission name is caught by the outer
            // handler and no callback fires.
            final PermissionTypeEnum permissionTypeEnum = PermissionTypeEnum.valueOf(jsonObject.optString("permission"));
            // A permission request needs an activity, so it is posted to the UI thread and uses
            // whichever activity is current at that moment.
            ThreadUtils.runOnUIThread(() -> {
                final Activity currentActivity = CorpEngine.currentActivity();
                H5PermissionManager.getInstance().requestPermissions(currentActivity, permissionTypeEnum, new H5PermissionCallback() {
                    @Override
                    public void onPermissionsGranted(boolean isGranted, @NonNull PermissionTypeEnum permissionType) {
                        JSONObject resultJson = new JSONObject();
                        try {
                            // The page function named in callback receives an object keyed by the
                            // enum constant's name, with 1 for granted and 0 for denied.
                            resultJson.put(permissionType.name(), isGranted ? 1 : 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        getWebView(H5CommonPlugin.this).executeJS(callBack + "(" + resultJson + ")", null);
                    }
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 引导用户权限设置
     *
     * @param permissionParamStr {"permission":"","callback":""}
     */
    @JavascriptInterface
    public void startPermissionSetting(final String permissionParamStr) {
        try {
            final JSONObject jsonObject = new JSONObject(permissionParamStr);
            final String callBack = jsonObject.optString("callback");
            // Only JSONException is caught here, so a permission name that valueOf rejects throws
            // out of the method instead of being swallowed.
            final PermissionTypeEnum pte = PermissionTypeEnum.valueOf(jsonObject.optString("permission"));
            ThreadUtils.runOnUIThread(() -> {
                Activity currentActivity = CorpEngine.currentActivity();
                // The settings flow needs a FragmentActivity. With any other current activity
                // nothing starts and the page gets no callback.
                if (currentActivity instanceof FragmentActivity) {
                    FragmentActivity activity = (FragmentActivity) currentActivity;
                    H5PermissionManager.getInstance().startPermissionSetting(activity, pte, new H5PermissionCallback() {
                        @Override
                        public void onPermissionsGranted(boolean isGranted, @NonNull PermissionTypeEnum permissionType) {
                            JSONObject resultJson = new JSONObject();
                            try {
                                // The key here is the requested constant pte, not the one handed
                                // back to the callback.
                                resultJson.put(pte.name(), isGranted ? 1 : 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            getWebView(H5CommonPlugin.this).executeJS(callBack + "(" + resultJson + ")", null);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开新页面
     */
    @JavascriptInterface
    public void init_frame(String frameString) {
        //打开新的webview
        try {
            String ret = JsonUtils.toJson(frameString);
            InitFrame frame = JsonUtils.fromJson(ret, InitFrame.class);
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running WebViewActivity in the task
            // to the front instead of stacking a new one. The parsed frame travels as the pageData
            // extra.
            ARouter.getInstance().build("/Business/WebViewActivity").withSerializable("pageData", frame).withFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).navigation(ActivityStack.Instance().curr());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新标题
     */
    @JavascriptInterface
    public void updateTitle(String data) {
        // The string goes into the event's url field and is posted on the default EventBus; an
        // empty string posts nothing.
        if (!TextUtils.isEmpty(data)) {
            BackEnent backEnent = new BackEnent();
            backEnent.setUrl(data);
            EventBus.getDefault().post(backEnent);
        }
    }

    /**
     * 短信
     */
    @JavascriptInterface
    public void sendSMS(String smsParamStr) {
        // If parsing fails, DeviceUtils.sendSMS is still called with whatever was read: an empty
        // list and empty content when the JSON itself is invalid.
        List<String> phoneList = new ArrayList<>();
        String content = "";
        try {
            JSONObject jsonObject = new JSONObject(smsParamStr);
            JSONArray phoneListArray = jsonObject.optJSONArray("phoneNumber");
            content = jsonObject.optString("content");
            if (phoneListArray != null) {
                phoneList = new ArrayList<>();
                for (int i = 0; i < phoneListArray.length(); i++) {
                    // Each element is converted with toString, so numeric phone entries become
                    // their decimal text.
                    phoneList.add(phoneListArray.get(i).toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DeviceUtils.getInstance().sendSMS(phoneList, content);

    }


    /**
     * 分享的js接口
     */
    @JavascriptInterface
    public void platformShare(String shareStr) {
        if (TextUtils.isEmpty(shareStr)) {
            return;
        }
        // callBackTag is declared outside the try, so the catch block can still report failure to
        // the page when something later throws.
        String callBackTag = null;
        try {
            JSONObject shareJson = new JSONObject(shareStr);
            callBackTag = shareJson.optString("callback_tagname");
            final ShareOpenApp shareApp = JsonUtils.fromJson(shareStr, ShareOpenApp.class);
            // A share happens only when at least one of image, info or url is present. A request
            // with none of them just opens the chosen app.
            if (!TextUtils.isEmpty(shareApp.getShareImg()) || !TextUtils.isEmpty(shareApp.getShareInfo()) || !TextUtils.isEmpty(shareApp.getShareUrl())) {
                final String callBack = callBackTag;
                ShareManager instance = new ShareManager(CorpContextHolder.getContext());
                ShareModel shareInfoModel = new ShareModel(shareApp.getShareTitle(), shareApp.getShareInfo(), shareApp.getShareUrl(), shareApp.getShareImg());
                // When the page supplies a callback it handles the result itself, so the share
                // result toast is turned off.
                if (!TextUtils.isEmpty(callBack)) {
                    shareInfoModel.setShowResultToast(false);
                }
                instance.doOneShare(shareInfoModel, shareApp.getShareType(), (shareResult, shareType, shareMessage) -> {
                    // When the share finishes, the Business.platform_share handler is removed from
                    // Leoma, and the result is then sent to the page from a background task.
                    Leoma.getInstance().removeHandlerFromMap("Business.platform_share");
                    CorpTaskDispatcher.runBackGround(() -> {
                        Map<String, Object> params = new HashMap<>();
                        params.put("share_result", shareResult.getValue());
                        params.put("platform", shareApp.getPlatformShare());
                        JSONObject result = new JSONObject();
                        try {
                            result.put("shareResult", shareResult.getValue() - 1 + ShareResult.CTShareResultSuccess.getValue() * 100);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        wv.executeJS(callBack + "(" + result + ")", null);
                    });

                });
            } else {
                // Without content only sharePlatform is consulted, not platform. Codes 0 and 2
                // open WeChat, 1 Weibo, 3 QQ and 6 WeChat Work; any other code, including 5 and 7,
                // does nothing.
                int share = shareApp.getPlatformShare();
                switch (share) {
                    case 0:
                    case 2:
                        //微信
                        WeChatApi.generate(CorpContextHolder.getContext()).openAPP();
                        break;
                    case 1:
                        // The Weibo launch has its own try, so a failure there never reaches the
                        // outer handler and sends no failure callback.
                        try {
                            //微博
                            WeiboApi.generate(CorpContextHolder.getContext()).openApp();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        //QQ
                        QQApi.generate(CorpContextHolder.getContext()).openAPP();
                        break;
                    case 6:
                        //企业微信
                        WXWorkApi.generate(CorpContextHolder.getContext()).openAPP();
                        break;
                }
            }
        } catch (Exception e) {
            // An exception thrown synchronously after parsing starts, such as a JSON error,
            // reports code 101 to the page if a callback name had been read.
            if (!TextUtils.isEmpty(callBackTag)) {
                JSONObject result = new JSONObject();
                try {
                    //101 分享失败
                    result.put("shareResult", 101);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                wv.executeJS(callBackTag + "(" + result + ")", null);
            }
        }
    }

    /**
     * 打开原生扫码界面
     */
    @JavascriptInterface
    public void scan(String scanParmStr) {
        try {
            JSONObject jsonObject = new JSONObject(scanParmStr);
            final String callback = jsonObject.optString("scanCallback");
            // optBoolean yields false when onlyFromCamera is absent, and the flag is forwarded to
            // ScanActivity as an intent extra.
            final Boolean onlyFromCamera = jsonObject.optBoolean("onlyFromCamera");

           // The current activity is cast to FragmentActivity for the permission request. The
           // result lambda then either launches the scanner or reports code 101.
           PermissionUtilNew.requestPermissions((FragmentActivity) ActivityStack.Instance().curr(), 65, Integer.valueOf(66), (isGranted, deniedList) -> {
               if (isGranted) {
                   // The result listener is registered through ScanActivity's static setter before
                   // the activity starts, so the scanner reports back to this plugin's web view.
                   ScanActivity.setBaseQRScanResultInterface(new ScanActivity.IBaseQRScanResultInterface() {
                       @Override
                       public void qrScanError() {
                           HashMap<String, Object> params = new HashMap<>();
                           params.put("resultCode", 101);
                           wv.executeJS(callback + "(" + new Gson().toJson(params) + ")", null);

                       }

                       @Override
                       public void qrScanFinishedWithResult(String result) {
                           // An empty scan result is ignored. Otherwise a page callback gets
                           // resultData with resultCode 100; without a callback, the scanned text
                           // is handed to SimpleWebViewActivity with a left-side back label.
                           if (!TextUtils.isEmpty(result)) {
                               if (!TextUtils.isEmpty(callback)) {
                                   HashMap<String, Object> params = new HashMap<>();
                                   params.put("resultData", result);
                                   params.put("resultCode", 100);
                                   wv.executeJS(callback + "(" + new Gson().toJson(params) + ")", null);
                                   Log.d("====agaa", callback + "(" + new Gson().toJson(params) + ")");
                               } else {
                                   NavigationBarModel model = new NavigationBarModel();
                                   model.setLeft("返回");
                                   SimpleWebViewActivity.startActivity(ActivityStack.Instance().curr(),
                                           result, model);
                           }

                           }
                       }

                       @Override
                       public void qrScanFinish() {
                       }
                   });
                   if ( CorpEngine.currentActivity()!= null) {
                       Activity activity = CorpEngine.currentActivity();
                       Intent intent = new Intent(activity, ScanActivity.class);
                       intent.putExtra("onlyFromCamera", onlyFromCamera);
                       activity.startActivity(intent);
                   }

               } else {
                   // A denied permission sends resultCode 101, the same code that qrScanError
                   // uses.
                   HashMap<String, Object> params = new HashMap<>();
                   params.put("resultCode", 101);
                   wv.executeJS(callback + "(" + new Gson().toJson(params) + ")", null);
               }
           });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessor that lets the anonymous callback classes reach the plugin's delegate; it
     * returns the same wv the other methods use.
     */
    public static WebViewOperationDelegate getWebView(H5CommonPlugin h5CommonPlugin) {
        return h5CommonPlugin.wv;
    }

}
