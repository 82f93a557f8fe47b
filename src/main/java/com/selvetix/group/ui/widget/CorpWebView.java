/*
 * Hosts the app's H5 pages in a WebView subclass that also serves as the delegate the Leoma JS
 * bridge drives. The constructor registers the JS interfaces, applies settings, installs the
 * WebViewClient and WebChromeClient, and creates a WebviewReloadOptimize fed by the nested
 * handler. loadUrl and postUrl record originLoadUrl and loadUrl. Then onPageStarted resets
 * per-page flags, and shouldOverrideUrlLoading diverts special schemes to other apps or reloads
 * with a Referer header. Next, shouldInterceptRequest refetches the main document itself, and
 * onPageFinished hides loading and copies a token to preferences. On a main-document error
 * showErrorPage runs, and its retry calls reload(), which replays the last GET or POST; onKeyBack
 * uses mRedirectedCount to skip redirect chains.
 */
package com.selvetix.group.ui.widget;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.base.Env;
import com.selvetix.group.corpfoundation.listener.OnLoadWVErrorListener;
import com.selvetix.group.corpfoundation.listener.OnLoadingDisplayListener;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.logger.LeomaLogInfo;
import com.selvetix.group.corpfoundation.logger.LogInfo;
import com.selvetix.group.corpfoundation.logger.WebViewLogger;
import com.selvetix.group.corpfoundation.permission.IPermissionCallBack;
import com.selvetix.group.corpfoundation.permission.PermissionUtil;
import com.selvetix.group.corpfoundation.permission.RationaleType;
import com.selvetix.group.corpfoundation.ui.IOSConfirm;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.LeomaInterface;
import com.selvetix.group.leoma.WebViewOperationDelegate;
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.leoma.model.LeomaInteractionBean;
import com.selvetix.group.model.handler.WebviewReloadOptimize;
import com.selvetix.group.model.protocol.NaviBarUpdateBackListener;
import com.selvetix.group.model.protocol.OnNoNetRetryListerner;
import com.selvetix.group.plugin.H5CommonPlugin;
import com.selvetix.group.ui.activity.BaseCorpWebActivity;
import com.selvetix.group.util.AppUtils;
import com.selvetix.group.util.BootPermissionManager;
import com.selvetix.group.util.CorpNetworkUtils;
import com.selvetix.htkjtrip.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CorpWebView extends WebView implements WebViewOperationDelegate {
    private static final String TAG = CorpWebView.class.getSimpleName();

    /**
     * Last real address given to loadUrl or postUrl; reload() replays it, and
     * shouldInterceptRequest falls back to it whenever loadUrl has been cleared.
     */
    private String originLoadUrl;
    private NaviBarUpdateBackListener listener;
    /**
     * Visible frame height last seen by the keyboard layout listener; it starts at full screen
     * height, so the first shrink is measured against the whole screen.
     */
    private int currentHeight = Config.ScreenHeight;
    /**
     * Pixels the view was shifted up by the last keyboard animation; the closing animation runs
     * from minus this value back to 0.
     */
    private float scrollSize = 0;
    /**
     * Y of the latest ACTION_DOWN, recorded in dispatchTouchEvent; the layout listener only shifts
     * the page when this point lies at or below the new visible height.
     */
    private float touchY = 0;
    // 是否进行了加载资源操作
    private boolean isLoadResource;
    private String referer;
    /**
     * Cleared in onPageStarted whenever the starting URL contains ".htm".
     */
    private String jsBackMethod;
    private String frameTitle;
    /**
     * Most recent dialog from onJsAlert or onJsConfirm; onBackPressed cancels it first when it is
     * still showing.
     */
    private IOSConfirm jsAlert;
    /**
     * Seconds since the epoch when the user last tapped retry on the error mask; onReceivedError
     * compares it with the current time to pick the splash reset delay.
     */
    private long timeStamp;

    /**
     * 该字段用作于，判断网络断掉后恢复，错误页面是否刷新
     */
    private String loadUrl;

    /**
     * True only after postUrl; loadUrl sets it back to false, so reload() repeats whichever method
     * was used last.
     */
    private boolean isPostMethod;
    private byte[] postData;

    public String userAgent;

    private OnLoadWVErrorListener mLoadErrorListener;

    private Context ctx;


    private OnLoadingDisplayListener mLoadingDisplayListener;

    /**
     * 用于重定向
     */
    private String redirectUrl;
    /**
     * False from onPageStarted until onPageFinished; history updates seen while false are counted
     * as redirects.
     */
    private boolean isPageFinished;
    /**
     * History entries added before the page finished; onKeyBack steps back this many times at
     * once, and shouldOverrideUrlLoading zeroes it for navigations that begin after a page
     * finished.
     */
    private int mRedirectedCount = 0;

    /**
     * Request code that ties onShowFileChooser's startActivityForResult to the branch in
     * onActivityResult.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 0x1001;
    private boolean isProcessed = false;

    /**
     * Set by a main-document error or a missing Leoma object and cleared in onPageStarted; while
     * true, onPageFinished keeps the splash up and onLoadResource skips its first stylesheet
     * branch.
     */
    private boolean isReceivedError;
    /**
     * Handed to reloadOpt and used by the background request thread in shouldInterceptRequest to
     * get RELOAD and SHOW_ERROR_PAGE work back onto the handler's thread.
     */
    public Handler webViewHandler = new CorpWebViewHandler(this);

    /**
     * Message codes read by CorpWebViewHandler.handleMessage.
     */
    public static final int RELOAD = 0;
    public static final int SHOW_ERROR_PAGE = 1;
    /**
     * Held between onShowFileChooser and onActivityResult; onActivityResult answers it once and
     * then clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    private WebviewReloadOptimize reloadOpt;

    /**
     * JS interfaces are added before any page loads so pages can find them from the first script;
     * the stock user agent is read before setSettings replaces it, so CorpConfig.webViewVersion
     * keeps the system string and is only written while still empty.
     */
    public CorpWebView(Context context) {
        super(context);
        ctx = context;
        initJSInterface();
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        String userAgentString = this.getSettings().getUserAgentString();
        if (!TextUtils.isEmpty(userAgentString) && TextUtils.isEmpty(CorpConfig.webViewVersion)) {
            CorpConfig.webViewVersion = userAgentString;
        }
        setSettings();
        initWebViewClient();
        // reloadOpt receives webViewHandler, whose RELOAD and SHOW_ERROR_PAGE cases call back into
        // this view.
        if(reloadOpt == null)
        reloadOpt = new WebviewReloadOptimize(context, webViewHandler);
    }

    public String getJsBackMethod() {
        return jsBackMethod;
    }


    /**
     * Delegate accessor returns this view itself, which the keyboard animations also use as their
     * target.
     */
    @Override
    public View getWebView() {
        return this;
    }

    public void setJsBackMethod(String jsBackMethod) {
        this.jsBackMethod = jsBackMethod;
    }

    public boolean isPageFinished() {
        return isPageFinished;
    }

    /**
     * Opens the URL with ACTION_VIEW in a new task; if no app handles it, the tip (when non-empty)
     * is shown in a dialog. Both paths return true, so the WebView never tries to load the
     * external scheme itself.
     */
    private boolean awakenThirdApp(String url, String notInstalledTip) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            this.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if (!TextUtils.isEmpty(notInstalledTip)) {
                new IOSConfirm.Builder(this.getContext())
                        .setMessage(notInstalledTip)
                        .setPositiveButton(getResources().getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .createAlert().show();
            }
        }
        return true;
    }


    /**
     * Maps a leomacmd command to a Leoma handler name: "navi" goes to AppNavigator.init_frame and
     * "open_url" goes to Business.open_url, and any other command is dropped. params must be a
     * JSON object string; a parse failure throws into the try block in shouldOverrideUrlLoading.
     */
    private void dispatchHandler(String interaction, String params) {

        LeomaInteractionBean leomaInteractionBean = new LeomaInteractionBean();

        String handlerValue = "";

        if ("navi".equals(interaction)) {
            handlerValue = "AppNavigator.init_frame";
        } else if ("open_url".equals(interaction)) {
            handlerValue = "Business.open_url";
        }

        if (TextUtils.isEmpty(handlerValue)) return;

        leomaInteractionBean.setHandler(handlerValue);
        leomaInteractionBean.setInterAction(1);

        JsonObject data = new JsonParser().parse(params).getAsJsonObject();
        leomaInteractionBean.setData(data);

        Leoma.getInstance().LeomaInterActionDispatcher(leomaInteractionBean, null);
    }

    /**
     * Installs a layout listener that lifts the page when the keyboard covers the touched point.
     * For example, with screen 1920, currentHeight 1920, visible height 1100 and touchY 1500,
     * scrollSize becomes 820 and the view animates to -820. When the height returns to 1920, the
     * gap 820 exceeds 200, so the view animates back to 0.
     */
    private void dispatchKeyBoardEvent() {
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(11)
            @Override
            public void onGlobalLayout() {
                Activity act = CorpEngine.currentActivity();
                if (act == null) return;
                if (!(act instanceof BaseCorpWebActivity)) return;
                if (DeviceUtils.getReleaseVersion().startsWith("4.0.4")) return;
                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r);
                // 软键盘弹出时上移页面，收起时复位
                if (Config.ScreenHeight - currentHeight > 200) {
                    if (r.height() - currentHeight > 200) {
                        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(getWebView(), "translationY", -(int) scrollSize, 0);
                        mAnimator.setDuration(300);
                        mAnimator.setInterpolator(new DecelerateInterpolator());
                        mAnimator.start();
                    }
                    scrollSize = 0;
                } else {
                    // The touch lies above the new visible area, so the keyboard does not hide it;
                    // only the height is recorded.
                    if (touchY < r.height()) {
                        currentHeight = r.height();
                        return;
                    }
                    if (r.height() != Config.ScreenHeight) {
                        scrollSize = currentHeight - r.height();
                        // Shrinks under 200 pixels are not treated as a keyboard, so no shift is
                        // done.
                        if (scrollSize < 200.0F) {
                            scrollSize = 0;
                            currentHeight = r.height();
                            return;
                        }
                        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(getWebView(), "translationY", 0, -(int) scrollSize);
                        mAnimator.setDuration(300);
                        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        mAnimator.start();
                    }
                }
                currentHeight = r.height();
            }
        });
    }

    /**
     * Forward availability uses the same filtered check as canGoBacks, with a step of +1.
     */
    @Override
    public boolean canGoForward() {
        return canGoBackOrForward(1);
    }

    /**
     * Computes the target history index as current plus index and refuses any target whose URL
     * contains "CrossPageIn/CrossPageIn" or "MiddlePage", so those intermediate pages are never
     * reachable this way. For example, with current 2, index -1 and size 3, the step is 1, and the
     * result is true unless item 1 is such a page.
     */
    @Override
    public boolean canGoBackOrForward(int index) {
        WebBackForwardList backForwardList = copyBackForwardList();
        for (int i = 0; i < backForwardList.getSize(); i++) {
            WebHistoryItem webHistoryItem = backForwardList.getItemAtIndex(i);
            String webViewUrl = webHistoryItem.getUrl();
            Log.d("===urll", webViewUrl);
        }

        int currIndex = backForwardList.getCurrentIndex();
        // A negative current index means the history is empty.
        if (currIndex < 0) {
            return false;
        }
        int step = backForwardList.getCurrentIndex() + index;

        WebHistoryItem item = backForwardList.getItemAtIndex(step);
        // The null check lets an out-of-range step skip the URL test and fall to the bounds check
        // below.
        if (item != null) {
            if (item.getUrl().contains("CrossPageIn/CrossPageIn") || item.getUrl().contains("MiddlePage")) {
                return false;
            }
        }
        return step >= 0 && step < backForwardList.getSize();
    }

    @Override
    public String getFrameTitle() {
        return this.frameTitle;
    }

    @Override
    public void setFrameTitle(String title) {
        this.frameTitle = title;
    }

    public void setListener(NaviBarUpdateBackListener listener) {
        this.listener = listener;
    }

    /**
     * Drops session and persistent cookies and flushes the store; onPageFinished calls it whenever
     * a URL containing "html#/Login" finishes, so the login page starts without earlier cookies.
     */
    private void removeCookie() {
        CookieSyncManager.createInstance(CorpContextHolder.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookies(null);// 移除
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }


    /**
     * Records where each gesture starts for the keyboard listener before normal touch handling
     * runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchY = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Replaces the user agent with the AppUtils value and keeps it in the public userAgent field.
     * It enables JS, DOM storage, the database and the app cache in the app cache directory, and
     * disables file access from every angle. Text zoom is fixed at 100 so the system font size
     * does not rescale pages, and remote debugging is on only when Env.isDebug is set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setSettings() {
        WebSettings mWebSettings = this.getSettings();
        this.userAgent = AppUtils.getUserAgent(mWebSettings);
        mWebSettings.setUserAgentString(userAgent);
        mWebSettings.setJavaScriptEnabled(true);//支持JS
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setAppCachePath(CorpConfig.appContext.getCacheDir().getAbsolutePath());
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setGeolocationEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setSupportZoom(true);//支持页面的缩放
        mWebSettings.setUseWideViewPort(true); // 是否使用网页的默认宽度
        mWebSettings.setLoadWithOverviewMode(true); // 缩小屏幕
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);
        // SINGLE_COLUMN lays wide content out to fit the view width.
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebSettings.setAllowFileAccess(false);
        mWebSettings.setAllowFileAccessFromFileURLs(false); // 设置是否允许通过file url加载的Javascript可以访问其他的源，包括其他的文件和http，https等其他的源
        mWebSettings.setAllowUniversalAccessFromFileURLs(false); // 设置是否允许通过file url加载的Javascript可以访问其他的源(包括http、https等源)。
        mWebSettings.setTextZoom(100);

        if (Env.isDebug){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Third-party cookies and mixed http/https content are allowed so embedded pages from
        // other hosts can keep sessions and load.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    /**
     * Pages reach native code through the global names "LeomaCore" and the plugin's simple class
     * name.
     */
    private void initJSInterface() {
        this.addJavascriptInterface(new LeomaInterface(this), "LeomaCore");
        this.addJavascriptInterface(new H5CommonPlugin(this), H5CommonPlugin.class.getSimpleName());
    }

    /**
     * Set once shouldInterceptRequest serves its own copy of the main document; onLoadResource
     * only hides loading after this happened.
     */
    private boolean isFinishInject;

    private void initWebViewClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if(!isPageFinished) {
                    mRedirectedCount++;
                }
                executeJS(Leoma.getInstance().getInjectJs(),null);
            }


            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (url.contains(".css") && isFinishInject && !isReceivedError) {
                    isLoadResource = true;
                    return;
                } else if (url.contains(".css") || url.contains(".js") || url.contains(".png")
                        || url.contains(".jpg")) {
                    if (isFinishInject && !isLoadResource) {
                        if (mLoadingDisplayListener != null) {
                            mLoadingDisplayListener.hideLoading(3000);
                        }
                    }
                    isLoadResource = true;
                    return;
                }

            }


            @Override
            public void onPageFinished(WebView view, String url) {
                CorpLog.i("onPageFinished", url);
                CorpLog.i(TAG, "onPageFinished" + url);
                super.onPageFinished(view, url);
                // If reloadOpt recorded a failed load, its pending messages are dropped and the
                // flag is cleared; otherwise it is reset.
                if (reloadOpt.getLoadFailed()) {
                    reloadOpt.removeMessages();
                    reloadOpt.setLoadFailed(false);
                } else {
                    reloadOpt.reset();
                }
                isPageFinished = true;

                if (url.contains("html#/Login")) {
                    removeCookie();
                }
                // Clearing and then requesting focus moves focus back onto the view after each
                // load.
                view.clearFocus();
                view.requestFocus();
                // Clearing loadUrl makes shouldInterceptRequest fall back to originLoadUrl for the
                // next main-document request.
                if (url.equals(loadUrl)) {
                    loadUrl = "";
                }
                redirectUrl = url.contains("history://") ? redirectUrl : url;

                CorpSplashView splashView = CorpSplashView.getInstance();
                if (splashView != null && splashView.isAdded() && !isReceivedError && isLoadResource) {
                    splashView.hideAll(0);
                }
                // The navigation bar's back text follows plain canGoBack, not the filtered
                // canGoBacks.
                if (listener != null) {
                    if (canGoBack()) {
                        CorpLog.i(TAG, "can go back true");
                        listener.shouldUpdateBackText(true);
                    } else {
                        CorpLog.i(TAG, "can go back false");
                        listener.shouldUpdateBackText(false);
                    }

                }


                if (jsBackMethod != null) {
                    setJsBackMethod(jsBackMethod);
                }

                //关闭加载框
                if (mLoadingDisplayListener != null)
                    mLoadingDisplayListener.hideLoading(0);

                // evaluateJavascript returns the stored item as a JSON-encoded string, or "null"
                // when absent, which is 16 characters or fewer and so ignored. For longer results,
                // the first 16 and last 4 characters are cut off; for example, length 30 keeps
                // characters 16 to 25. A length of 17 to 19 makes the end index precede the start,
                // which throws and is swallowed by the catch. The remainder is stored under
                // NativeStorageToken in a multi-process preference file.
                evaluateJavascript("javascript:window.localStorage.getItem('tokenObj');", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String valueStr) {

                        try {
                            if (!TextUtils.isEmpty(valueStr)) {
                                if (valueStr.length() > 16) {
                                    String value = valueStr.substring(16, valueStr.length() - 4);
                                    SharedPreferences sp = CorpConfig.appContext.getSharedPreferences("NativeStorageToken", Context.MODE_MULTI_PROCESS);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("NativeStorageToken", value);
                                    editor.apply();
                                }

                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }
                });

            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CorpLog.i(TAG, "onPageStarted" + url);
                loadUrl = url;
                isPageFinished = false;
                //网络连接恢复之后，自动开始show loading
                if (mLoadingDisplayListener != null) {
                    if (TextUtils.isEmpty(CorpNetworkUtils.getNetworkType())) {
                        return;
                    }
                    mLoadingDisplayListener.displayLoading(0);
                }

                reloadOpt.retryDegrade();

                isReceivedError = false;
                isLoadResource = false;
                if(url.contains(".htm")){
                    jsBackMethod = null;
                }
                setJsBackMethod(jsBackMethod);
                CorpLog.i("onPageStarted", url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                CorpLog.e("onReceivedError", "url:" + failingUrl + ";errorcode:" + errorCode + ";description:" + description);


                if (failingUrl.endsWith("jpg") || failingUrl.endsWith("png")
                        || failingUrl.endsWith("gif") || failingUrl.endsWith("bmp")
                        || failingUrl.endsWith("css")
                        || description.contains("ERR_CACHE_MISS")
                        || description.contains("ERR_CONNECTION_RESET")
                        || description.contains("ERR_SSL_PROTOCOL_ERROR")
                        ) {
                    return;
                }

                reloadOpt.reset();
                isReceivedError = true;
                LeomaLogInfo.getInstance().addLogAtMessageLevel(LeomaLogInfo.Status.LOADFAILED, loadUrl, "errorcode:" + errorCode + ";description:" + description);
                LeomaLogInfo.getInstance().uploadLogInfo(LogInfo.Level.INFO, LogInfo.Type.MESSAGE, null);
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (CorpSplashView.getInstance() != null && CorpSplashView.getInstance().isShowing()) {

                    if (Calendar.getInstance().getTimeInMillis() / 1000 - timeStamp >= 2) {
                        CorpSplashView.getInstance().reset(0);
                    } else {
                        CorpSplashView.getInstance().reset(2000);
                    }


                }
                if (failingUrl.equals(loadUrl)) {

                    showErrorPage();

                }
            }

            // The request-based callback funnels into the string version below so both API levels
            // share one path.
            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CorpLog.e("shouldOverrideUrlLoading", url);
                CorpLog.i(TAG, "shouldOverrideUrlLoading" + url);
                boolean isHandled = false;
                reloadOpt.reset();

                loadUrl = url;

                if (url.contains("wx.tenpay.com") && !url.contains("open.es.xiaojukeji.com") && !url.contains("cwellsapi.casonline.cn") && !url.contains("mpay.m.jd.com") && !url.contains("plogin.m.jd.com") && !url.contains("api.app.fuduoka.com") && !url.contains("h5.fuduoka.com")) {
                    Map<String, String> map = new HashMap<>(1);
                    String defaultCurrentBaseUrl = SharedPreferenceUtils.getString(SharedPreferenceUtils.getSharedPreferences("switch_urls_share_pref_name"), "current_url_key", Config.PRODUCTION_URL);
                    map.put("Referer", "https://b2c.travel-portal.example/");
                    view.loadUrl(url, map);
                    return true;
                } else if (url.contains("open.es.xiaojukeji.com")) {
                    Map<String, String> map = new HashMap<>(1);
                    map.put("Referer", "https://open.es.xiaojukeji.com");
                    view.loadUrl(url, map);
                    return true;
                } else if (url.contains("mpay.m.jd.com")) {
                    Map<String, String> map = new HashMap<>(1);
                    map.put("Referer", "https://mpay.m.jd.com");
                    view.loadUrl(url, map);
                    return true;
                } else if (url.startsWith("wtloginmqq")) {

                    return true;
                } else if (url.contains("plogin.m.jd.com")) {
                    Map<String, String> map = new HashMap<>(1);
                    map.put("Referer", "https://plogin.m.jd.com");
                    view.loadUrl(url, map);
                    return true;
                } else if (url.contains("tel:")) {
                    if (url.contains("tel://")) {
                        url = url.replace("tel://", "tel:");
                    }
                    Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                    ctx.startActivity(phoneIntent);
                    return true;
                } else if (url.startsWith("history://")) {
                    return true;
                } else if (url.startsWith("weixin://wap/pay")) {
                    String notInstalledTip = CorpWebView.this.getContext().getResources().getString(R.string.wechat_not_installed);
                    return awakenThirdApp(url, notInstalledTip);
                } else if (url.contains("weixin")) {
                    if (Uri.parse(url).getScheme().equals("weixin")) {
                        String notInstalledTip = CorpWebView.this.getContext().getResources().getString(R.string.wechat_not_installed);
                        return awakenThirdApp(url, notInstalledTip);
                    }
                } else if (url.startsWith("baiduboxlite://") || url.startsWith("baiduboxapp://")) {
                    String notInstalledTip = CorpWebView.this.getContext().getResources().getString(R.string.adv_baidu_box_suggest);
                    return awakenThirdApp(url, notInstalledTip);
                } else if (url.toLowerCase().contains("home/home/home") || url.toLowerCase().contains("homenew/homenew/homenew")) {
                    view.loadUrl(url);
                    return true;
                } else if (url.startsWith("upwrp://")) {
                    return awakenThirdApp(url, null);
                }
                // Payment SDK interception runs only after boot permissions are granted. The
                // returned URL from a finished payment is loaded on the UI thread, because the SDK
                // callback may arrive elsewhere. If the SDK does not take the URL, alipay schemes
                // still open the external app.
                if (BootPermissionManager.isBootPermissionGranted) {

                    PayTask alipay = new PayTask(CorpEngine.currentActivity());
                    boolean handleAlipayScheme = alipay.payInterceptorWithUrl(url, true, new H5PayCallback() {
                        @Override
                        public void onPayResult(final H5PayResultModel result) {
                            // 支付结果返回，支付宝悬浮窗关闭并且返回当前页面
                            final String url = result.getReturnUrl();
                            if (!TextUtils.isEmpty(url)) {
                                CorpTaskDispatcher.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadUrl(url);
                                    }
                                });
                            }
                        }
                    });
                    if (handleAlipayScheme) {
                        return true;
                    }
                    if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                        return awakenThirdApp(url, null);
                    }
                }

                if (url.contains("leomacmd")) {
                    try {

                        String decodeUrl = URLDecoder.decode(url.substring(url.indexOf("leomacmd"), url.length()), "utf-8");
                        decodeUrl = decodeUrl.replace("leomacmd", "http");
                        URL url1 = new URL(decodeUrl);
                        String command = url1.getHost();
                        String param = url1.getQuery();


                        if (!TextUtils.isEmpty(command)) {
                            dispatchHandler(command, param);
                            isHandled = true;
                        }
                    } catch (Exception e) {
                        isHandled = false;
                        e.printStackTrace();
                    }

                }


                // A navigation that starts after the page finished is user-driven, so the redirect
                // count restarts from zero.
                if (isPageFinished) {
                    mRedirectedCount = 0;
                }
                return isHandled;
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @TargetApi(21)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                reloadOpt.reset();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                CorpLog.e(TAG, "shouldInterceptRequest url is : " + url);
                if (TextUtils.isEmpty(url) || url.contains("wx.tenpay.com") || url.startsWith("https://t.cn/A6UouhHU")
                        || url.startsWith("https://m.ceair.com") || url.startsWith("https://work.weixin.qq.com")
                        || url.startsWith("http://mp.weixin.qq.com") || url.contains("xiaojukeji.com")) {
                    return super.shouldInterceptRequest(view, url);
                }
                if (TextUtils.isEmpty(loadUrl)) {
                    loadUrl = originLoadUrl;
                }
                if (url.equalsIgnoreCase(loadUrl) && !url.startsWith("https://mapi.alipay.com")
                        && !(isPostMethod && url.equalsIgnoreCase(originLoadUrl))) {
                    if (loadUrl.endsWith("png") || loadUrl.endsWith("jpg")) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    CorpLog.e("shouldInterceptRequest", url);
                    Response response = null;
                    String htmlStr = null;
                    try {
                        response = ((GetRequest) ((GetRequest) OkGo.get(loadUrl)
                                .converter(new StringConvert())).retryCount(0)).adapt().execute();
                        if (response != null && response.code() == 200) {
                            if (response.getRawResponse().priorResponse() != null &&
                                    ((response.getRawResponse().priorResponse().code() >= 301 && response.getRawResponse().priorResponse().code() <= 309)
                                            && !response.getRawResponse().request().url().toString().equals(loadUrl))) {
                                final Response finalResponse = response;
                                CorpTaskDispatcher.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadUrl(finalResponse.getRawResponse().request().url().toString());
                                    }
                                });
                                return null;
                            }
                            htmlStr = (String) response.body();

                        } else {
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Fetch failures are reported through the handler, since showErrorPage
                        // must not run on this background thread.
                        webViewHandler.sendEmptyMessage(SHOW_ERROR_PAGE);
                    }
                    if (TextUtils.isEmpty(htmlStr)) {
                        return null;
                    }
                    htmlStr = htmlStr.trim();
                    // The served document gets a fixed doctype plus an empty script tag in front.
                    // When the body contains "<!DOCTYPE html>", its first 15 characters, the
                    // length of that tag, are dropped to avoid a second doctype.
                    String htmlEntry = "<!DOCTYPE html>\r\n<script></script>\r\n";
                    htmlEntry += htmlStr.substring(htmlStr.contains("<!DOCTYPE html>") ? 15 : 0, htmlStr.length());
                    // String.getBytes uses the platform default charset, which is UTF-8 on Android
                    // and matches the declared encoding.
                    InputStream bais = new ByteArrayInputStream(htmlEntry.getBytes());
                    WebResourceResponse webResponse = new WebResourceResponse("text/html", "utf-8",
                            bais);
                    isFinishInject = true;
                    return webResponse;
                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (BootPermissionManager.isBootPermissionGranted && consoleMessage != null && !TextUtils.isEmpty(consoleMessage.message())) {
                    CorpLog.e("onConsoleMessage", consoleMessage.message());
                    if (consoleMessage.message().equals("Uncaught TypeError: window.AppBack is not a function")) {
                        onKeyBack(KeyEvent.KEYCODE_BACK, null);
                    }
                    if (consoleMessage.message().contains("Uncaught ReferenceError: Leoma is not defined")) {
                        isReceivedError = true;
                        reload();
                    } else {
                        WebViewLogger.getInstance().sendErrorLog(WebViewLogger.WebViewStatus.ConsoleMessage, loadUrl, consoleMessage.message());
                    }
                    return true;
                }

                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                jsAlert = getBaseIOSConfirmBuilder(message, result).createAlert();
                jsAlert.setCancelable(true);
                jsAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                jsAlert.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, final JsResult result) {
                CorpLog.d("onJsConfirm", message);
                jsAlert = getBaseIOSConfirmBuilder(message, result)
                        .setNegativeButton(ctx.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                                dialog.dismiss();
                            }
                        })
                        .createConfirm();
                jsAlert.setCancelable(false);
                jsAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                jsAlert.show();
                return true;
            }

            // The prompt text embeds the requesting origin through a format argument; OK grants
            // the permission and Cancel denies it.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                // The user is asked each time; the answer is not kept.
                new IOSConfirm.Builder(ctx)
                        .setMessage(ctx.getResources().getString(R.string.web_location_prompt, origin))
                        .setPositiveButton(ctx.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(ctx.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                                dialog.dismiss();
                            }
                        })
                        .createConfirm().show();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                PermissionUtil.requestPermissions(ActivityStack.Instance().curr(), new IPermissionCallBack() {
                    @Override
                    public void onPermissionsGranted(boolean granted, List<String> deniedPermissions) {
                        if (granted) {
                            mFilePathCallback = filePathCallback;
                            CorpEngine.currentActivity().startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                        } else if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                        }
                    }
                }, new RationaleType[]{RationaleType.CAMERA, RationaleType.STORAGE}, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                return true;
            }
        });

    }

    /**
     * Combines the WebView's own history check with the middle-page filter, so back is refused
     * when the previous entry is an intermediate page.
     */
    public boolean canGoBacks() {
        boolean canback = super.canGoBack();
        if (canback) {
            canback = canGoBackOrForward(-1);
        }
        return canback;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    private void syncCookieLoadForRequest(String url) {
    }

    /**
     * 处理拍照或者读取图片的回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (mFilePathCallback == null) {
                return;
            }
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();

                if (dataString != null) {
                    result = new Uri[]{Uri.parse(dataString)};
                } else {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        result = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            result[i] = item.getUri();
                        }
                    }
                }
            }

            mFilePathCallback.onReceiveValue(result);
            mFilePathCallback = null;
        }
    }


    /**
     * Shows the splash mask whose retry stores the tap time in seconds and replays the load.
     * Loading is hidden and stopLoading halts the failed load so it cannot draw over the mask.
     */
    private void showErrorPage() {
        CorpSplashView.getInstance(CorpEngine.currentActivity(), new OnNoNetRetryListerner() {
            @Override
            public void onRetry() {
                timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
                reload();
            }
        }).showMask(0);
        if (mLoadingDisplayListener != null) mLoadingDisplayListener.hideLoading(0);
        stopLoading();
    }


    @Override
    public void executeJS(final String script, final ValueCallback evaluateJscallback) {
        if (TextUtils.isEmpty(script)) return;
        if (Thread.currentThread() != CorpContextHolder.getUIHandler().getLooper().getThread()) {
            CorpTaskDispatcher.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript("javascript:" + script, evaluateJscallback);
                }
            });
        } else {
            evaluateJavascript("javascript:" + script, evaluateJscallback);
        }

    }

    /**
     * Shared base for JS dialogs: OK confirms the JsResult and dismisses the dialog.
     */
    public IOSConfirm.Builder getBaseIOSConfirmBuilder(String message, final JsResult result) {
        return new IOSConfirm.Builder(ctx)
                .setMessage(message)
                .setPositiveButton(ctx.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * For the back key, goBack is repeated once per recorded redirect so the whole redirect chain
     * is skipped; for example, a count of 2 means two goBack calls. Without history, the router
     * brings WebViewActivity to the front with a backward InitFrame. The back key is always
     * consumed, and other keys go to super.onKeyUp.
     */
    public boolean onKeyBack(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack()) {
                if (mRedirectedCount > 0) {
                    while (mRedirectedCount > 0) {
                        goBack();
                        mRedirectedCount--;
                    }
                    mRedirectedCount = 0;
                } else {
                    goBack();
                }
            } else {

                InitFrame mInitFrame = new InitFrame();
                mInitFrame.setBackward(true);
                ARouter.getInstance().build("/Business/WebViewActivity")
                        .withSerializable("pageData", mInitFrame)
                        .withFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .navigation(ActivityStack.Instance().curr());
            }

            // 拦截其他处理
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        CorpLog.e(TAG, "onDestroy");
        if (mLoadingDisplayListener != null) mLoadingDisplayListener.hideLoading(0);

        stopLoading();
        removeAllViews();

        destroy();
        reloadOpt.reset();
        reloadOpt.unregisterReceiver();
    }


    @Override

    public boolean onBackPressed() {
        if (this.jsAlert != null && this.jsAlert.isShowing()) {
            this.jsAlert.cancel();
            return true;
        }
        executeJS("window.AppBack()", null);
        isProcessed = true;
        return true;


    }

    @Override
    public void destroy() {
        if (CorpConfig.isWebViewCleanCahce) clearCache(true);
        super.destroy();
    }


    @Override
    public void loadUrl(String url) {
        CorpLog.d(TAG, "loadUrl is " + url);
        isPostMethod = false;
        if (url.startsWith("javascript")) {
            super.loadUrl(url);
        } else if (url.toLowerCase().contains("wxworklocal")) {

            String[] s = url.split("\\?");

            String homeUrl = Config.PRODUCTION_URL + "homeNew.html#/Login/ssoLoginHandle";

            if (s != null && s.length > 1) {
                // Trailing slashes are trimmed before the query is appended so the query follows
                // the route directly.
                while (homeUrl.endsWith("/")) {
                    homeUrl = homeUrl.substring(0, homeUrl.length() - 1);
                }
                homeUrl = homeUrl + "?" + s[1];
            }
            super.loadUrl(homeUrl);
        } else {
            if (url.startsWith("/data")) {

                url = "file://" + url;
            }
            redirectUrl = url;
            this.originLoadUrl = url;
            loadUrl = url;
            syncCookieLoadForRequest(url);
            super.loadUrl(url);
        }
    }

    @Override
    public void loadMidPage(String url) {
        loadData(url, "text/html", "utf-8");
    }

    public void setLoadingDisplayListener(OnLoadingDisplayListener listener) {
        mLoadingDisplayListener = listener;

    }

    public void setLoadErrorListener(OnLoadWVErrorListener listener) {
        mLoadErrorListener = listener;
    }


    @Override
    public void postUrl(String url, byte[] postData) {
        CorpLog.i(TAG, "this is a post method");
        if (url.startsWith("javascript")) {
            loadUrl(url);
        } else {
            if (url.startsWith("/data")) {
                url = "file://" + url;
            }
            redirectUrl = url;
            this.originLoadUrl = url;
            loadUrl = url;
            syncCookieLoadForRequest(url);
            isPostMethod = true;
            this.postData = postData;
            super.postUrl(url, postData);
        }

    }


    /**
     * Replaces WebView's reload with a replay through postUrl or loadUrl, so the bookkeeping for
     * originLoadUrl and loadUrl runs again.
     */
    public void reload() {
        if (isPostMethod) {
            postUrl(originLoadUrl, postData);
        } else {
            loadUrl(originLoadUrl);
        }

    }


    /**
     * Holds the view only weakly, so queued messages do not keep a destroyed view alive; messages
     * arriving after it is collected are ignored. It runs on the looper of the thread that
     * constructs the view.
     */
    public static class CorpWebViewHandler extends Handler {
        private WeakReference<CorpWebView> weakReference;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CorpWebView target = weakReference.get();
            if (target != null) {
                switch (msg.what) {
                    case RELOAD:
                        target.reload();
                        break;
                    case SHOW_ERROR_PAGE:
                        target.showErrorPage();
                        break;
                    default:
                        break;
                }
            }

        }

        public CorpWebViewHandler(CorpWebView target) {
            weakReference = new WeakReference<CorpWebView>(target);
        }
    }
}
