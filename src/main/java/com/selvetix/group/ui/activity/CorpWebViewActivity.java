/*
 * Routed screen that shows one web page in a WebViewComponent fragment. onCreate sets the layout,
 * lets ARouter inject the url and navigateBar extras, and finishes at once when url is empty.
 * Otherwise it reuses a fragment restored in the container or builds a new one through
 * initFragment. Both lookup methods the base class requires return null here.
 */
package com.selvetix.group.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.selvetix.group.leoma.model.NavigationBarModel;
import com.selvetix.group.ui.fragment.WebViewComponent;
import com.selvetix.htkjtrip.R;

@Route(path = "/Business/CorpWebViewActivity")
public class CorpWebViewActivity extends BaseCorpWebActivity {
    @Autowired(name = "url")
    public String url;
    @Autowired(name = "navigateBar")
    public NavigationBarModel navigateBar;
    private FrameLayout container;

    /**
     * Arguments are set only when navigateBar exists, so without it the fragment gets no arguments
     * bundle.
     */
    private void initFragment(){
        WebViewComponent webViewComponent = new WebViewComponent();
        Bundle args = new Bundle();
        if(navigateBar !=null){
            args.putSerializable("KEY_BAR_DTO", navigateBar);
            webViewComponent.setArguments(args);
        }
        // The web view is set up and handed the url before the fragment is added, and the page url
        // then serves as its tag.
        webViewComponent.setContext(this);
        webViewComponent.setSiteUrl(url);
        webViewComponent.initWebView();
        webViewComponent.loadUrl(url);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(container.getId(), webViewComponent, webViewComponent.getUrl());
        // commitAllowingStateLoss lets the add go through even after state was saved, at the cost
        // of the add not being kept on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corp_web);
        // Must run before the url check, since url is filled only by this injection.
        ARouter.getInstance().inject(this);
        container = findViewById(R.id.webView_container);
        if(TextUtils.isEmpty(url)){
            finish();
            return;
        }
        // A fragment restored with the activity keeps the page; it gets the url again, since its
        // new web view has none.
        Fragment restored = getSupportFragmentManager().findFragmentById(container.getId());
        if(restored instanceof WebViewComponent){
            ((WebViewComponent) restored).setSiteUrl(url);
            ((WebViewComponent) restored).loadUrl(url);
        }else{
            initFragment();
        }
    }

    @Override
    public WebViewComponent getLoadingWebView() {
        return null;
    }

    @Override
    public WebViewComponent getFragmentByUrl(String url) {
        return null;
    }
}
