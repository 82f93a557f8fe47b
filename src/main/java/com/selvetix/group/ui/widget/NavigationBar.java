/*
 * Builds a title bar from the bar_navigation layout, styles it once at construction from a
 * preferences store of colors and Base64 images, and fills its left text, title and right buttons
 * from a NavigationBarModel passed to initItems. Right buttons, and the entries of the bubble
 * popup opened by a "more" button, are chosen by each item's numeric type. Every click is
 * forwarded to the NavigationOperationListener given to setListener, which has to be in place
 * before the user taps. The popup is built anew on each tap from the tapped item's sub-items.
 */
package com.selvetix.group.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.corpfoundation.utils.IOUtils;
import com.selvetix.group.leoma.model.NavigationBarItem;
import com.selvetix.group.leoma.model.NavigationBarModel;
import com.selvetix.group.model.protocol.NavigationOperationListener;
import com.selvetix.group.util.SharedPrefUtils;
import com.selvetix.htkjtrip.R;

/**
 * Description : 设置NavigationBar
 */

public class NavigationBar extends RelativeLayout implements View.OnClickListener {


    public static final int NAVI_BAR_STYLE_HIDE = 0;
    public static final int NAVI_BAR_STYLE_OVERLAY = 1;
    public static final int NAVI_BAR_STYLE_LINEAR = 2;
    public static final int NAVI_BAR_STYLE_TRANSPARENT = 3;
    private Context mContext;
    private NavigationBarModel mNavigationBarModel;
    private RelativeLayout barRel;
    private View rootView;
    private ImageButton backIBtn;
    private TextView backTextTv;
    private RelativeLayout layoutCancel;
    private TextView titleTv;
    private ImageButton right1IBtn;
    private ImageButton right2IBtn;
    private NavigationOperationListener mListener;
    /**
     * Base64 image text read from preferences in initCustomResource; an empty string means the
     * bundled drawable is kept for that button.
     */
    private String backImageStream;
    private String closeImageStream;
    private String homeImageStream;
    private String moreImageStream;

    public NavigationBar(Context context, AttributeSet attrs) {

        super(context, attrs);

        mContext = context;

        // initViews must run first because initCustomResource writes to the views it looks up;
        // reversing the calls would hit null fields.
        initViews();

        initCustomResource();

    }

    /**
     * Returns null when the text is not valid Base64 (the exception is caught and printed) or when
     * BitmapFactory cannot decode the bytes, so callers have to check for null.
     */
    private Bitmap convertToBitmap(String base64String) {
        Bitmap bmp = null;
        try {
            byte[] bmpStream = null;
            bmpStream = Base64.decode(base64String, Base64.DEFAULT);
            bmp = BitmapFactory.decodeByteArray(bmpStream, 0, bmpStream.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    private void initCustomResource() {
        SharedPreferences pref = SharedPrefUtils.getCustomResourcePref();
        backImageStream = pref.getString("back", "");
        closeImageStream = pref.getString("close", "");
        homeImageStream = pref.getString("home", "");
        moreImageStream = pref.getString("more", "");
        String bgColor = pref.getString("background", "");
        String fgColor = pref.getString("foreground", "");
        String fgColorS = pref.getString("foregroundS", "");


        // Preferences hold each color as a decimal int, reformatted here as eight hex digits that
        // Color.parseColor reads as AARRGGBB. Example: "-16777216" becomes "#ff000000", opaque
        // black. Text that is not an int makes parseInt throw NumberFormatException, which is not
        // caught here.
        if (!TextUtils.isEmpty(bgColor)) {
            bgColor = String.format("#%08x", Integer.parseInt(bgColor));
        }
        if (!TextUtils.isEmpty(fgColor)) {
            fgColor = String.format("#%08x", Integer.parseInt(fgColor));
        }
        if (!TextUtils.isEmpty(fgColorS)) {
            fgColorS = String.format("#%08x", Integer.parseInt(fgColorS));
        }

        // Empty values are skipped by the setters, leaving the layout's own colors. Only the back
        // image is applied now; the close, home and more images wait for initRightItems, where
        // each button's role is known.
        setBgColor(bgColor);
        setForegroundColor(fgColor, fgColorS);
        setImage(backIBtn, backImageStream);
    }

    private void initLeftItems() {
        if (!TextUtils.isEmpty(mNavigationBarModel.getLeft())) {
            setBackText(mNavigationBarModel.getLeft());
        }
        if (!TextUtils.isEmpty(mNavigationBarModel.getTitle())) {
            setTitle(mNavigationBarModel.getTitle());
        }
        // setBackText and setPreTitle both write backTextTv, so when the model has both, the
        // pre-title set here wins.
        if (!TextUtils.isEmpty(mNavigationBarModel.getPreTitle())) {
            setPreTitle(mNavigationBarModel.getPreTitle());
        }
        // Checked last, so it hides the cancel area even after text was set above; INVISIBLE keeps
        // the space the area takes.
        if (mNavigationBarModel.isHideLeft()) {
            hideLeft();
        }
    }

    private void initPopUpView(View view, final NavigationBarItem[] items) {
        final BubblePopupWindow popupWindow = new BubblePopupWindow(getContext());
        View ui_bubble = LayoutInflater.from(getContext()).inflate(R.layout.layout_pop_window, null);
        popupWindow.setBubbleView(ui_bubble);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        View contentView = popupWindow.getContentView();
        RelativeLayout rl1, rl2, rl3;
        ImageView iv1, iv2, iv3;
        TextView tv1, tv2, tv3;
        rl1 = (RelativeLayout) contentView.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) contentView.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) contentView.findViewById(R.id.rl3);
        iv1 = (ImageView) rl1.findViewById(R.id.iv1);
        iv2 = (ImageView) rl2.findViewById(R.id.iv2);
        iv3 = (ImageView) rl3.findViewById(R.id.iv3);
        tv1 = (TextView) rl1.findViewById(R.id.tv1);
        tv2 = (TextView) rl2.findViewById(R.id.tv2);
        tv3 = (TextView) rl3.findViewById(R.id.tv3);
        RelativeLayout[] rl = {rl1, rl2, rl3};
        ImageView[] iv = {iv1, iv2, iv3};
        TextView[] tx = {tv1, tv2, tv3};

        // The popup layout has three rows, so sub-items past the third are ignored. Rows past
        // items.length are hidden only for one or two items; with three or more, every row is
        // filled.
        int maxCount = 3;
        int length;
        if (items.length > maxCount) {
            length = maxCount;
        } else {
            length = items.length;
        }
        if (items.length == 1) {
            rl2.setVisibility(View.GONE);
            rl3.setVisibility(View.GONE);
        } else if (items.length == 2) {
            rl3.setVisibility(View.GONE);
        }
        for (int i = 0; i < length; i++) {
            int type = items[i].getType();
            RelativeLayout rll = rl[i];
            ImageView ivv = iv[i];
            TextView txx = tx[i];
            // Types 1, 2 and 3 map to refresh, share and open-in-browser; each handler calls the
            // listener and then dismisses the popup. Any other type leaves its row as the layout
            // defines it, with no click handler.
            switch (type) {
                case 1://刷新
                    rll.setVisibility(View.VISIBLE);
                    ivv.setImageResource(R.drawable.icon_navi_refresh);
                    txx.setText(MyContextWrapper.getContextWrapper().getText(R.string.navigation_bar_refresh));
                    rll.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getListener(NavigationBar.this).onClickRefreshButton();
                            popupWindow.dismiss();
                        }
                    });
                    break;
                case 2://分享
                    rll.setVisibility(View.VISIBLE);
                    ivv.setImageResource(R.drawable.icon_navi_share);
                    txx.setText(MyContextWrapper.getContextWrapper().getText(R.string.navigation_bar_share));
                    rll.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getListener(NavigationBar.this).onClickShareButton();
                            popupWindow.dismiss();
                        }
                    });
                    break;
                case 3://在浏览器中打开
                    rll.setVisibility(View.VISIBLE);
                    ivv.setImageResource(R.drawable.icon_navi_open_url);
                    txx.setText(MyContextWrapper.getContextWrapper().getText(R.string.navigation_bar_open_browser));
                    rll.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getListener(NavigationBar.this).onClickOpenUrlButton();//浏览器打开
                            popupWindow.dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }

        }

        // Sized to its content and anchored at the bottom of the tapped view.
        popupWindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.show(view, Gravity.BOTTOM, 0.0F);
    }

    private void initRightItems() {
        NavigationBarItem[] items = mNavigationBarModel.getRight();
        if (IOUtils.isArrayEmpty(items)) {
            return;
        }
        // Only two right buttons exist; items past the second are ignored, and with two or more
        // both buttons are shown.
        int maxCount = 2;
        if (items.length == 1) {
            right1IBtn.setVisibility(View.VISIBLE);
            right2IBtn.setVisibility(View.GONE);
        } else {
            right1IBtn.setVisibility(View.VISIBLE);
            right2IBtn.setVisibility(View.VISIBLE);
        }
        final int length;
        if (items.length > maxCount) {
            length = maxCount;
        } else {
            length = items.length;
        }

        for (int i = 0; i < length; i++) {
            final NavigationBarItem item = items[i];
            int type = item.getType();
            final ImageButton btn;
            // A single item goes to right1IBtn; with two, the first item goes to right2IBtn and
            // the second to right1IBtn. Example: [close, more] puts close on right2IBtn and more
            // on right1IBtn.
            if (length == 1) {
                btn = right1IBtn;
            } else {
                if (i == 0) {
                    btn = right2IBtn;
                } else {
                    btn = right1IBtn;
                }
            }

            switch (type) {
                case 1://关闭
                    // A custom image from preferences replaces the bundled drawable; if it fails
                    // to decode, setImage leaves whatever image the button already had.
                    if (!TextUtils.isEmpty(closeImageStream)) {
                        setImage(btn, closeImageStream);
                    } else {
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_navibar_close));
                    }
                    btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getListener(NavigationBar.this).onClickCloseButton();
                        }
                    });
                    break;
                case 2://首页
                    if (!TextUtils.isEmpty(homeImageStream)) {
                        setImage(btn, homeImageStream);
                    } else {
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_navibar_home));
                    }
                    btn.setScaleType(ImageView.ScaleType.FIT_XY);
                    btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getListener(NavigationBar.this).onClickHomeButton();
                        }
                    });
                    break;
                case 3://更多，点击弹出子菜单
                    if (!TextUtils.isEmpty(moreImageStream)) {
                        setImage(btn, moreImageStream);
                    } else {
                        btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_navi_more));
                    }
                    btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sub-items are read at tap time, and an empty list opens no popup.
                            if (!IOUtils.isArrayEmpty(item.getSubItem())) {
                                showPopUpView(NavigationBar.this, btn, item.getSubItem());
                            }
                        }
                    });
                    break;
                default:
                    break;
            }

        }

    }

    private void initViews() {
        rootView = LayoutInflater.from(mContext).inflate(R.layout.bar_navigation, this);
        barRel = (RelativeLayout) rootView.findViewById(R.id.rel_bar);
        backIBtn = (ImageButton) rootView.findViewById(R.id.btn_back);
        backTextTv = (TextView) rootView.findViewById(R.id.tv_backText);
        layoutCancel = (RelativeLayout) rootView.findViewById(R.id.layout_cancel);
        titleTv = (TextView) rootView.findViewById(com.ctrip.ct.corpdebug.R.id.tv_title);
        right1IBtn = (ImageButton) rootView.findViewById(R.id.btn_rigth1);
        right2IBtn = (ImageButton) rootView.findViewById(R.id.btn_rigth2);

        // All three back controls share this class's onClick, which routes each of them to
        // onClickBackButton.
        backIBtn.setOnClickListener(this);
        backTextTv.setOnClickListener(this);
        layoutCancel.setOnClickListener(this);
    }


    private void setBgColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return;
        }
        barRel.setBackgroundColor(Color.parseColor(color));
    }


    private void setForegroundColor(String fgColor, String fgpreColor) {
        if (!TextUtils.isEmpty(fgColor)) {
            titleTv.setTextColor(Color.parseColor(fgColor));
        }
        if (!TextUtils.isEmpty(fgpreColor)) {
            backTextTv.setTextColor(Color.parseColor(fgpreColor));
        }
    }

    private void setImage(View btn, String imageStream) {
        if (TextUtils.isEmpty(imageStream)) {
            return;
        }
        Bitmap bitmap = convertToBitmap(imageStream);

        // A null bitmap from failed decoding keeps the current image. Every caller passes an
        // ImageButton, which the cast requires.
        if (bitmap != null) {
            ((ImageButton) btn).setImageBitmap(bitmap);
        }

    }

    /**
     * A null model is ignored and the bar keeps its current content. A later call does not clear
     * texts that earlier models set, and an empty right list returns early, leaving the buttons
     * from the previous call as they were.
     */
    public void initItems(NavigationBarModel model) {
        if (model == null) {
            return;
        }
        mNavigationBarModel = model;
        initLeftItems();
        initRightItems();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
            case R.id.layout_cancel:
            case R.id.tv_backText:
                // mListener is read directly, so setListener must have been called before any back
                // tap.
                mListener.onClickBackButton();
                break;
        }
    }

    public final void setBackText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        backIBtn.setVisibility(View.VISIBLE);
        backTextTv.setVisibility(View.VISIBLE);
        backTextTv.setText(text);
    }

    public void setPreTitle(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        backIBtn.setVisibility(View.VISIBLE);
        backTextTv.setVisibility(View.VISIBLE);
        backTextTv.setText(text);
    }

    public final void setTitle(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        titleTv.setText(text);
    }

    /**
     * Only the root view's background is changed, not barRel, which may still carry the color from
     * preferences. The empty strings make setTitle and setBackText return at once, so the current
     * title and back text stay.
     */
    public final void setTransparentBg() {
        rootView.setBackgroundColor(getResources().getColor(com.ctrip.ct.corpdebug.R.color.transparent));
        setTitle("");
        setBackText("");
    }

    /**
     * Static accessors let the anonymous click handlers reach the listener and the popup builder
     * through the outer instance.
     */
    public static NavigationOperationListener getListener(NavigationBar bar) {
        return bar.mListener;
    }

    public static void showPopUpView(NavigationBar bar, View view, NavigationBarItem[] items) {
        bar.initPopUpView(view, items);
    }

    private void setBackImage(String backImageStream) {
        setImage(backIBtn, backImageStream);
    }


    public final void hideLeft() {
        layoutCancel.setVisibility(View.INVISIBLE);
    }


    /**
     * Turning this off stops backTextTv taps from reaching onClick, while the back button and the
     * cancel area still respond.
     */
    public void setBackTvClickable(boolean isClickable) {
        backTextTv.setClickable(isClickable);
    }

    public void setListener(NavigationOperationListener listener) {
        mListener = listener;
    }
}
