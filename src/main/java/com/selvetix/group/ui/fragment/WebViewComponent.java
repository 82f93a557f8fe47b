/*
 * Fragment that hosts a CorpWebView beneath a NavigationBar and wires the bar's buttons, the
 * page's JavaScript hooks and the fragment lifecycle to it. The web view is created once in
 * onCreate, and onCreateView moves its view into the inflated container, configuring the bar from
 * a NavigationBarModel read from the arguments under KEY_BAR_DTO. Bar buttons either act on the
 * page (refresh, share, open in browser) or send "AppNavigator.init_frame" events through Leoma
 * for back and home. Loading, reload, stop and cache work is handed to
 * CorpTaskDispatcher.runOnUIThread, and a loading overlay is added to and removed from rootView on
 * request. Most methods use mCorpWebView directly, so they expect onCreate to have run first.
 */
package com.selvetix.group.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.corpfoundation.listener.OnLoadWVErrorListener;
import com.selvetix.group.corpfoundation.listener.OnLoadingDisplayListener;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.utils.ConvertUtils;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.WebViewOperationDelegate;
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.leoma.model.LeomaInteractionBean;
import com.selvetix.group.leoma.model.NavigationBarModel;
import com.selvetix.group.model.protocol.NaviBarUpdateBackListener;
import com.selvetix.group.model.protocol.NavigationOperationListener;
import com.selvetix.group.share.ShareManager;
import com.selvetix.group.share.ShareModel;
import com.selvetix.group.share.ShareResult;
import com.selvetix.group.share.ShareType;
import com.selvetix.group.ui.activity.WebViewActivity;
import com.selvetix.group.ui.widget.CorpWebView;
import com.selvetix.group.ui.widget.NavigationBar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;

import top.zibin.luban.R;

public class WebViewComponent extends BaseFragment implements NavigationOperationListener,
        NaviBarUpdateBackListener, OnLoadingDisplayListener,OnLoadWVErrorListener {

    private static final int MESSAGE_TIMEOUT = 1001;
    private static final int MESSAGE_LOAD_ENOUGH_TIME = 1002;
    private static final int LOAD_TIME = 500;

    /**
     * Created in onCreate and kept for the fragment's life; its view is re-parented each time
     * onCreateView runs.
     */
    private CorpWebView mCorpWebView;
    /**
     * Last URL passed to initWebView(String, JsonObject); the share and open-in-browser buttons
     * use it, while getUrl asks the web view for its current address.
     */
    private String url;
    /**
     * Read only by the log line in onCreateView.
     */
    private int mIndex;
    /**
     * Set from the arguments in onCreateView; stays null when no arguments were given, in which
     * case initNaviBar is skipped.
     */
    private NavigationBarModel navigationBarModel;
    private NavigationBar mNavigationBar;
    private String siteUrl;
    public ViewGroup rootView;//设置这个控件的loading显示和关闭
    /**
     * Reset to an empty string on every initWebView(String, JsonObject) call.
     */
    public String AntiInterceptUrl;
    /**
     * Each hook is guarded by an existence check, so pages that do not define it ignore the call.
     */
    private static final String FUNC_ON_RESUME = "if (window.webViewOnResume) window.webViewOnResume()";
    private static final String FUNC_ON_STOP = "if (window.webViewOnStop) window.webViewOnStop()";
    private static final String FUNC_ON_DESTROY = "if(window.webViewOnDestroy) window.webViewOnDestroy()";
    /**
     * Arguments key under which a serializable NavigationBarModel is expected.
     */
    public static final String KEY_BAR_DTO = "KEY_BAR_DTO";
    /**
     * Builds an init_frame request with backward set; index -1 leaves the index unset, so the back
     * button passes -1 and the home button passes 0.
     */
    private LeomaInteractionBean generateInitFrameReq(int index) {
        LeomaInteractionBean event = new LeomaInteractionBean();
        event.setHandler("AppNavigator.init_frame");
        event.setInterAction(1);
        InitFrame init = new InitFrame();
        init.setBackward(true);
        if(index != -1){
            init.setIndex(index);
        }
        event.setData(init);
        return event;
    }

    public WebViewComponent() {

    }

    /**
     * Style 0 hides the bar, style 3 gives it a transparent background and any other style keeps a
     * plain visible bar; the items are initialised in every case. The fragment is registered as
     * the listener on both the bar and the web view.
     */
    private void initNaviBar() {
        mNavigationBar.setVisibility(View.VISIBLE);
        mNavigationBar.setListener(this);
        mCorpWebView.setListener(this);
        switch (navigationBarModel.getStyle()) {
            case 0:
                mNavigationBar.setVisibility(View.GONE);
                break;
            case 3:
                mNavigationBar.setTransparentBg();
                break;
            default:
                break;
        }
        mNavigationBar.initItems(navigationBarModel);
    }

    /**
     * 按配置清理一次缓存
     */
    public void cleanWebViewCache(){
        if (CorpConfig.isWebViewCleanCahce) {
            mCorpWebView.clearCache(true);
        }
    }

    /**
     * Uses mContext, so it must run after BaseFragment.onCreate has set it.
     */
    public void initWebView(){
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mCorpWebView = new CorpWebView(mContext);
        mCorpWebView.setLayoutParams(layoutParams);
        // 设置监听器
        mCorpWebView.setLoadErrorListener(this);
        mCorpWebView.setLoadingDisplayListener(this);
    }

    @Override
    public void onClickBackButton() {
        String jsBackEvent = navigationBarModel.getH5Back();
        // The page's own back script, when configured, always runs before any navigation decision.
        if (!TextUtils.isEmpty(jsBackEvent)) {
            executeJS(jsBackEvent, null);
        }
        // Inside a WebViewActivity the web view first tries its own back step; only if that
        // returns false, or in any other host, is an init_frame event without an index sent to
        // Leoma.
        if (!(getActivity() instanceof WebViewActivity) || !mCorpWebView.onBackPressed()) {
            LeomaInteractionBean event = generateInitFrameReq(-1);
            Leoma.getInstance().LeomaInterActionDispatcher(event, null);
        }
    }

    @Override
    public void onClickCloseButton() {
        // The fragment may already be detached, in which case getActivity returns null and the
        // click does nothing.
        if (getActivity()!=null){
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onClickHomeButton() {
        LeomaInteractionBean event = generateInitFrameReq(0);
        Leoma.getInstance().LeomaInterActionDispatcher(event, null);
    }

    @Override
    public void onClickOpenUrlButton() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // Offers a chooser titled "请选择浏览器" for the stored url; FLAG_ACTIVITY_NEW_TASK is set on
        // the chooser intent.
        startActivity(Intent.createChooser(intent, "请选择浏览器").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onClickRefreshButton() {
        reloadWebView();
    }

    @Override
    public void onClickShareButton() {
        // The share model uses the bar title, the app_name string, the stored url and an empty
        // fourth value; 4335 is passed through unchanged.
        final ShareManager shareManager = new ShareManager(CorpEngine.currentActivity());
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                shareManager.doCustomShare(new ShareManager.CTShareDataSourceListener() {
                    @Override
                    public ShareModel getShareModel(ShareType shareType) {
                        return new ShareModel(navigationBarModel.getTitle(), MyContextWrapper.getContextWrapper().getString(R.string.app_name), url, "");
                    }
                }, new ShareManager.CTShareResultListener() {
                    @Override
                    public void onShareResultBlock(ShareResult shareResult, ShareType shareType, String s) {
                        CorpTaskDispatcher.runBackGround(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }, 4335);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because it sets mContext, which initWebView needs.
        super.onCreate(savedInstanceState);
        // Creates the web view only when none exists yet.
        if (mCorpWebView == null) {
            initWebView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            CorpLog.e("WebViewComponent","onCreateView: init loadingView index is " + mIndex);
            rootView = (ViewGroup) inflater.inflate(com.selvetix.htkjtrip.R.layout.fragment_container, container, false);
            mNavigationBar = rootView.findViewById(com.selvetix.htkjtrip.R.id.topBar);
            RelativeLayout rlContainer = rootView.findViewById(com.selvetix.htkjtrip.R.id.rl_container);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            Bundle bundle = getArguments();
            if (null != bundle) {
                // The argument must hold a NavigationBarModel, or the cast throws and onCreateView
                // returns null.
                navigationBarModel = (NavigationBarModel) bundle.getSerializable(KEY_BAR_DTO);
            }
            if (null != navigationBarModel) {
                initNaviBar();
                navigationBarModel.getStyle();
            }
            View view = mCorpWebView.getWebView();
            // A view can have only one parent, so the web view is detached from any earlier
            // container before addView, which would otherwise throw.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.setLayoutParams(rlParams);
            rlContainer.addView(view);
            mNavigationBar.setClickable(true);//防止穿透响应上一frame的事件
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Leoma.getInstance().resetRecordWebView();
        // The web view's view is detached and the page's destroy hook is run before
        // mCorpWebView.onDestroy, while the page can still execute script.
        if (mCorpWebView.getWebView() != null) {
            ViewGroup viewGroup = (ViewGroup) mCorpWebView.getWebView().getParent();
            if (null != viewGroup) {
                viewGroup.removeView(mCorpWebView.getWebView());
            }
            executeJS(FUNC_ON_DESTROY, null);
        }
        mCorpWebView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mCorpWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page's resume hook is run before the web view itself is resumed.
        executeJS(FUNC_ON_RESUME, null);
        mCorpWebView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCorpWebView != null) {
            executeJS(FUNC_ON_STOP, null);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // 当activity被系统回收而后，fragement恢复时回尝试重新加载数据。
        if (savedInstanceState != null) {
            reloadWebView();
        }
    }

    /**
     * The title is stored on the web view at once, while the bar update goes through
     * CorpTaskDispatcher.runOnUIThread; exceptions are printed and otherwise ignored.
     */
    public void setFrameTitle(final String title) {
        try {
            if (mCorpWebView == null) {
                return;
            }
            mCorpWebView.setFrameTitle(title);

            if (mNavigationBar != null) {
                CorpTaskDispatcher.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mNavigationBar.setTitle(title);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fresh full-size params replace the web view's previous ones each time. Example: visible with
     * style 2 gives a top margin of ConvertUtils.dipToPx(42) so the page starts below the bar;
     * hidden, or any other style, gives no margin.
     */
    public void setIsDisplay(boolean mVisibility) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (mVisibility) {
            mNavigationBar.setVisibility(View.VISIBLE);
            if (navigationBarModel.getStyle() == 2) {
                layoutParams.setMargins(0, ConvertUtils.dipToPx(42), 0, 0);
            }
        } else {
            mNavigationBar.setVisibility(View.GONE);
        }
        mCorpWebView.getWebView().setLayoutParams(layoutParams);
    }

    @Override
    public void shouldUpdateBackText(boolean isOpenJSBack) {
        // The previous-page title is restored only when the bar is showing and the page's
        // JavaScript back is not active.
        if (mNavigationBar.getVisibility() == View.VISIBLE && !isOpenJSBack) {
            mNavigationBar.setPreTitle(navigationBarModel.getPreTitle());
        }
    }

    //加载URL，有H5 动态传过来的参数时以POST方式提交
    public void initWebView(String url, JsonObject paramsJson) {
        // Stores the URL, clears AntiInterceptUrl and records CorpConfig.loadingUrl before
        // loading.
        this.url = url;
        AntiInterceptUrl = "";
        CorpConfig.loadingUrl = url;
        // Null or empty params load with a plain GET through loadUrl; otherwise the params become
        // a form-style POST body.
        if (paramsJson == null || paramsJson.entrySet().size() < 1) {
            loadUrl(url);
        } else {
            //拼装参数
            try {
                // Example: {"a":"x","b":2} becomes a="x"&b=2; the last entry gets no trailing "&".
                StringBuilder stringBuilder = new StringBuilder();
                Iterator<Map.Entry<String, JsonElement>> iterator = paramsJson.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, JsonElement> entry = iterator.next();
                    if (iterator.hasNext()) {
                        stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                    } else {
                        stringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
                    }
                }
                // JsonElement.toString keeps quotes around string values, so every double quote in
                // the body, including any inside a value, is removed; {"a":"x","b":2} is posted as
                // a=x&b=2.
                postUrl(url, stringBuilder.toString().replaceAll("\"","").getBytes());
            } catch (Exception e) {
                // Any failure while building the body falls back to a plain GET of the same URL.
                loadUrl(url);
            }
        }
    }

    public boolean canGoBack() {
        return mCorpWebView.canGoBack();
    }

    public void clearCache(final boolean includeDiskFiles) {
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mCorpWebView.clearCache(includeDiskFiles);
            }
        });
    }

    /**
     * Runs after delayTime. If the overlay already has a parent it is left as it is, so repeated
     * calls never add it twice, which addView would reject.
     */
    @Override
    public void displayLoading(long delayTime) {
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(loadingView.getParent() != null){
                    return;
                }
                // A clickable overlay consumes touches, so the page beneath cannot be tapped while
                // loading.
                loadingView.setClickable(true);
                rootView.addView(loadingView);
                loadingView.showLoading();
                // Raised above the web view that was added to the layout earlier.
                loadingView.bringToFront();
            }
        },delayTime);
    }

    /**
     * Used by the lifecycle hooks and the back button; it needs mCorpWebView to exist.
     */
    public void executeJS(String js, ValueCallback<String> callback) {
        mCorpWebView.executeJS(js, callback);
    }


    @Override
    public String getFragmentName() {
        return WebViewComponent.class.getSimpleName();
    }

    public String getFrameTitle() {
        return mCorpWebView.getFrameTitle();
    }

    public String getJsBackMethod() {
        return mCorpWebView.getJsBackMethod();
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getUrl() {
        return mCorpWebView.getUrl();
    }

    public View getWebView() {
        return mCorpWebView.getWebView();
    }   // return WebView object of this fragment

    /**
     * The parent check lets hideLoading be called when no overlay is showing, and it pairs with
     * the guard in displayLoading.
     */
    @Override
    public void hideLoading(long delayTime) {
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                loadingView.hideLoading();
                if(loadingView.getParent() != null){
                    rootView.removeView(loadingView);
                }
            }
        },delayTime);
    }

    public boolean isPageFinished() {
        return mCorpWebView.isPageFinished();
    }

    public void loadUrl(final String url) {
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mCorpWebView.loadUrl(url);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        mCorpWebView.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Replaces BaseFragment's constant false with the web view's own answer.
     */
    @Override
    public boolean onBackPressed() {
        return mCorpWebView.onBackPressed();
    }   // User clicks back button.

    /**
     * A load error removes the overlay immediately, with zero delay.
     */
    @Override
    public void onLoadWVError() {
        hideLoading(0);
    }

    public void postUrl(final String url, final byte[] paramsJson) {
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mCorpWebView.postUrl(url, paramsJson);
            }
        });
    }

    /**
     * Used by the refresh button and by onViewStateRestored when saved state exists.
     */
    public void reloadWebView() {
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mCorpWebView.reload();
            }
        });
    }

    public void setJsBackMethod(String jsBackMethod) {
        mCorpWebView.setJsBackMethod(jsBackMethod);
    }

    public void setReferer(String url) {
        mCorpWebView.setReferer(url);
    }

    public void setSiteUrl(String url) {
        siteUrl = url;
    }

    public void stopLoading() {
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mCorpWebView.stopLoading();
            }
        });
    }

    /**
     * Returns the CorpWebView itself through its WebViewOperationDelegate type.
     */
    public WebViewOperationDelegate webView() {
        return mCorpWebView;
    }

    public void webViewGoBack() {
        mCorpWebView.goBack();
    }

}
