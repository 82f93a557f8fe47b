/*
 * Hosts a CorpWebView that loads a single URL passed in the intent, with an optional navigation
 * bar. The static startActivity packs the URL and the NavigationBarModel into extras. onCreate
 * finishes at once when the URL is empty; otherwise it sets the layout, configures the bar, adds
 * the web view to its container and loads the URL. The activity itself listens to the bar: close
 * and back pop it through ActivityStack, and the other buttons do nothing.
 */
package com.selvetix.group.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.leoma.model.NavigationBarModel;
import com.selvetix.group.model.protocol.NavigationOperationListener;
import com.selvetix.group.ui.fragment.WebViewComponent;
import com.selvetix.group.ui.widget.CorpWebView;
import com.selvetix.group.ui.widget.NavigationBar;
import com.selvetix.htkjtrip.R;

public class SimpleWebViewActivity extends BaseCorpWebActivity implements NavigationOperationListener {

    public static final String LOAD_URL = "load_url";
    public static final String NAVIGATION_BAR = "navigation_bar";

    private String loadUrl;
    private NavigationBarModel navigationBar;
    private CorpWebView mCorpWebView;

    public SimpleWebViewActivity() {

    }

    /**
     * With no model, the top bar is left as the layout declares it; the local variable shadows the
     * field, so `this.navigationBar` is the model and the bare name is the view.
     */
    private void initNavigationBar() {
        if (navigationBar == null) {
            return;
        }
        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.topBar);
        navigationBar.setListener(this);
        navigationBar.setPreTitle(this.navigationBar.getPreTitle());
        navigationBar.setTitle(this.navigationBar.getTitle());
        navigationBar.initItems(this.navigationBar);
        navigationBar.setVisibility(View.VISIBLE);
    }

    private void initWebView() {
        mCorpWebView = new CorpWebView(this);
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.webView_container);
        viewGroup.addView(mCorpWebView);
    }

    public static void startActivity(Context context, String url, NavigationBarModel navigationBarModel) {
        Intent intent = new Intent(context, SimpleWebViewActivity.class);
        // The model is read back with getSerializableExtra in onCreate; passing null skips the bar
        // setup there.
        intent.putExtra(LOAD_URL, url).putExtra(NAVIGATION_BAR, navigationBarModel);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        loadUrl = intent.getStringExtra(LOAD_URL);
        if (TextUtils.isEmpty(loadUrl)) {
            // Returning right after finish leaves the layout unset and mCorpWebView null, which
            // the null check in onDestroy tolerates.
            finish();
            return;
        }
        navigationBar = (NavigationBarModel) intent.getSerializableExtra(NAVIGATION_BAR);
        setContentView(R.layout.simple_webview_activity_layout);
        initNavigationBar();
        initWebView();
        mCorpWebView.loadUrl(loadUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCorpWebView != null) {
            // Loading is stopped, then history and cache are cleared (true includes disk files),
            // then the view is destroyed and the reference dropped.
            mCorpWebView.stopLoading();
            mCorpWebView.clearHistory();
            mCorpWebView.clearCache(true);
            mCorpWebView.destroy();
            mCorpWebView = null;
        }
    }

    @Override
    public WebViewComponent getFragmentByUrl(String url) {
        // Returns null because this activity hosts no WebViewComponent fragments.
        return null;
    }

    @Override
    public WebViewComponent getLoadingWebView() {
        return null;
    }

    @Override
    public void onClickHomeButton() {

    }

    @Override
    public void onClickOpenUrlButton() {

    }

    @Override
    public void onClickShareButton() {

    }

    @Override
    public void onClickCloseButton() {
        // Close and back both pop this activity from the app's ActivityStack with the same
        // arguments.
        ActivityStack.Instance().pop(this, true);
    }

    @Override
    public void onClickBackButton() {
        ActivityStack.Instance().pop(this, true);
    }

    @Override
    public void onClickRefreshButton() {

    }
}
