/*
 * Shows a map screen with back, zoom-in, zoom-out and navigate buttons laid out in code over a
 * RelativeLayout. onCreate sets the layout and stores the context, then runs init, which reads the
 * intent extras and builds the buttons through initUI, then initMap, then initEvents, which
 * attaches the click handlers. The zoom and navigate clicks are passed to operationListener when
 * it is non-null. The back button goes through onKeyDown, which finishes with an exit animation
 * chosen by navigationType. onDestroy unregisters the "NativeScene.map" handler from the Leoma
 * singleton.
 */
package com.selvetix.group.ui.activity;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.selvetix.group.corpfoundation.utils.ConvertUtils;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.model.protocol.onLocationOperationListener;
import com.selvetix.group.ui.widget.CTLoadingView;
import com.selvetix.group.util.AppUtils;
import com.selvetix.htkjtrip.R;

@TargetApi(11)
@Route(path = "/Business/LocationActivity")
public class LocationActivity extends BaseCorpActivity {

    /**
     * Package name passed to AppUtils.isInstalled in initUI; the navigate button stays visible
     * only when this package is installed.
     */
    private static String AMAP_PACKAGE = "com.autonavi.minimap";

    private static String BMAP_PACKAGE = "com.baidu.BaiduMap";


    /**
     * Defaults to 1 and is overwritten in init from the "navigationType" extra; 1 selects the
     * close icon and a slide-out-to-bottom exit, and any other value selects the back icon and a
     * left/right transition.
     */
    private int navigationType = 1;

    private RelativeLayout mapLayout;


    private CTLoadingView loadingview;

    /**
     * Receives zoom and navigation clicks; every handler checks it for null, so those buttons do
     * nothing while it is unset.
     */
    private onLocationOperationListener operationListener;

    /**
     * Assigned in onCreate before init runs, so initUI can hand it to the CTLoadingView
     * constructor.
     */
    private LocationActivity mContext;

    private Button backBtn;

    private Button zoomInBtn;

    private Button zoomOutBtn;

    private Button naviBtn;

    private FragmentManager fManager;

    /**
     * Static accessor that returns the listener of the given instance rather than of this one.
     */
    public static onLocationOperationListener getOperationListener(LocationActivity activity) {
        return activity.operationListener;
    }

    public CTLoadingView getLoadingview() {
        return loadingview;
    }

    /**
     * Taken from the "callBackMethod" intent extra in init; it is null when the extra is absent.
     */
    private String callBackMethod;

    private void init() {
        mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
        // initUI depends on navigationType, so read it first
        navigationType = getIntent().getIntExtra("navigationType", 1);
        initUI();
        fManager = getFragmentManager();
        callBackMethod = getIntent().getStringExtra("callBackMethod");


    }

    private void initEvents() {

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a back key-down event so the button shares onKeyDown's finish-and-animate
                // path with the hardware back key.
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
        zoomInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operationListener != null) {
                    operationListener.mapZoomIn();
                }

            }
        });
        zoomOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operationListener != null) {
                    operationListener.mapZoomout();
                }

            }
        });
        naviBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operationListener != null) {
                    operationListener.mapNavi();
                }

            }
        });

    }

    /**
     * 初始化控件
     */
    private void initUI() {
        // Every size is converted from dp to pixels, so the buttons keep the same physical size on
        // any density; the close width is reused for both zoom buttons so the three line up in one
        // 30.5dp column.
        int closeBtnWidth = ConvertUtils.dipToPx(30.5f);
        int closeBtnHeight = ConvertUtils.dipToPx(30);
        int naviBtnWidth = ConvertUtils.dipToPx(51.5f);
        int zoomInHeight = ConvertUtils.dipToPx(29);
        int backBtnLeftMargin = ConvertUtils.dipToPx(12.5f);
        int closeBtnMargin = ConvertUtils.dipToPx(6);
        int naviBtnRightMargin = ConvertUtils.dipToPx(12);
        int zoomInButtonBottomMargin = ConvertUtils.dipToPx(21.5f);
        int zoomOutButtonBottomMargin = ConvertUtils.dipToPx(51.5f);

        backBtn = (Button) findViewById(R.id.location_back);
        zoomInBtn = (Button) findViewById(R.id.lcation_zoomin);
        zoomOutBtn = (Button) findViewById(R.id.lcation_zoomout);
        naviBtn = (Button) findViewById(R.id.lcation_navi);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(closeBtnWidth, closeBtnHeight);
        backParams.setMargins(backBtnLeftMargin, closeBtnMargin, 0, 0);
        if (navigationType == 1) {
            backBtn.setBackgroundResource(R.drawable.location_close);
        } else {
            backBtn.setBackgroundResource(R.drawable.location_back);
        }

        backBtn.setLayoutParams(backParams);
        RelativeLayout.LayoutParams zoomInParams = new RelativeLayout.LayoutParams(closeBtnWidth, zoomInHeight);
        // Zoom-in sits 21.5dp above the bottom edge and zoom-out 51.5dp; with a height of 29dp
        // each, this leaves a 1dp gap between them (51.5 - 21.5 - 29 = 1).
        zoomInParams.setMargins(backBtnLeftMargin, 0, 0, zoomInButtonBottomMargin);
        // -1 is RelativeLayout.TRUE, which anchors the button to the parent's bottom edge so the
        // bottom margin measures from there.
        zoomInParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

        zoomInBtn.setBackgroundResource(R.drawable.location_zoomin);
        zoomInBtn.setLayoutParams(zoomInParams);
        RelativeLayout.LayoutParams zoomOutParams = new RelativeLayout.LayoutParams(closeBtnWidth, zoomInHeight);
        zoomOutParams.setMargins(backBtnLeftMargin, 0, 0, zoomOutButtonBottomMargin);
        zoomOutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        zoomOutBtn.setBackgroundResource(R.drawable.location_zoomout);
        zoomOutBtn.setLayoutParams(zoomOutParams);
        RelativeLayout.LayoutParams naviParams = new RelativeLayout.LayoutParams(naviBtnWidth, closeBtnHeight);
        // The 6dp top margin matches the back button's, so both top buttons share a baseline; the
        // 12dp right margin applies against the right edge anchored on the next line.
        naviParams.setMargins(0, closeBtnMargin, naviBtnRightMargin, 0);
        naviParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        naviBtn.setBackgroundResource(R.drawable.location_navi);
        naviBtn.setLayoutParams(naviParams);
        boolean hasNaviApp = AppUtils.isInstalled(AMAP_PACKAGE);
        // GONE removes the button from the layout entirely, rather than leaving an empty slot.
        if (!hasNaviApp) {
            naviBtn.setVisibility(View.GONE);
        }
        RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.location_rel);
        // The loading view is attached to the location_rel container and exposed through
        // getLoadingview.
        loadingview = new CTLoadingView(loadingLayout, mContext, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location);
        mContext = this;
        // init must run before initEvents, because initEvents dereferences the buttons that initUI
        // looks up.
        init();
        initMap();
        initEvents();
    }

    private void initMap() {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the map handler key from the Leoma singleton so that nothing keeps
        // dispatching to this screen after it is gone.
        Leoma.getInstance().removeHandlerFromMap("NativeScene.map");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // overridePendingTransition takes effect only when it is called right after
                // finish, so the order of these calls matters.
                finish();
                if (navigationType != 1) {
                    overridePendingTransition(R.animator.frame_anim_from_left,    //进入左侧动画
                            R.animator.frame_anim_to_right);
                } else {
                    overridePendingTransition(R.animator.frame_anime_stay,
                            R.anim.frame_slide_out_to_bottom);
                }

                return true;
            default:
        }
        // Keys other than back fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
