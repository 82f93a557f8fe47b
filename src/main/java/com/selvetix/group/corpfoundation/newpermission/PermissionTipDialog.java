/*
 * Shows permission rationale tips as a transparent, undimmed banner pinned to the top of the
 * screen just below the status bar, with one row per PermissionRationaleModel showing its title,
 * text and icon. onCreate fixes the order of steps. The no-title feature is requested before any
 * content, and the cutout mode is set next. The layout is then inflated and filled by initView,
 * and initWindow places the window last and makes it non-focusable and non-touch-modal.
 */
package com.selvetix.group.corpfoundation.newpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvetix.htkjtrip.corpfoundation.R;

import java.lang.reflect.Field;
import java.util.List;

public class PermissionTipDialog extends AlertDialog {

    private Context mContext;
    private LinearLayout rootLayout;
    private List<PermissionRationaleModel> permissionTipInfoModeList;

    public PermissionTipDialog(Context context, List<PermissionRationaleModel> permissionTipInfoModeList) {
        super(context);
        this.mContext = context;
        this.permissionTipInfoModeList = permissionTipInfoModeList;
    }

    /**
     * Inflated without attaching to parent, so the caller adds the view; parent only supplies the
     * layout params.
     */
    private View addTipsItemView(PermissionRationaleModel permissionRationaleModel, ViewGroup parent) {
        View contentView = LayoutInflater.from(this.mContext).inflate(R.layout.common_ctrip_permission_tip_item, parent, false);
        TextView titleTextView = (TextView) contentView.findViewById(R.id.common_ctrip_permission_tip_title);
        TextView contextTextView = (TextView) contentView.findViewById(R.id.common_ctrip_permission_tip_body);
        ImageView iconImageView = (ImageView) contentView.findViewById(R.id.common_ctrip_permission_tip_icon);

        titleTextView.setText(permissionRationaleModel.getTitle());
        contextTextView.setText(permissionRationaleModel.getContent());
        iconImageView.setImageResource(permissionRationaleModel.getIconRes());
        return contentView;
    }

    /**
     * 全面屏沉浸模式
     */
    private void fullScreenImmersive(Window window) {
        if (null != window) {
            View decorView = window.getDecorView();
            // Layout-stable and layout-fullscreen let the content extend behind the status bar,
            // and fullscreen hides the status bar; zero decor padding lets the content reach the
            // window edges.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(option);
            decorView.setPadding(0, 0, 0, 0);
        }
    }

    private void initView() {
        this.rootLayout = (LinearLayout) this.findViewById(R.id.common_ctrip_permission_tip_dialog_root);
        // The same 10dp goes on the left and the top; right and bottom get none.
        int horizontalMargin = this.getPixelFromDip(10);
        this.rootLayout.setPadding(horizontalMargin, horizontalMargin, 0, 0);
        // A null or empty list leaves the root empty, and null entries are skipped.
        if (null != this.permissionTipInfoModeList && !permissionTipInfoModeList.isEmpty()) {
            for (int i = 0; i < this.permissionTipInfoModeList.size(); i++) {
                PermissionRationaleModel permissionTipInfoModel = this.permissionTipInfoModeList.get(i);
                if (null != permissionTipInfoModel) {
                    View tipItem = this.addTipsItemView(permissionTipInfoModel, this.rootLayout);
                    this.rootLayout.addView(tipItem);
                }
            }
        }
    }

    private void initWindow(Window window) {
        if (null == window) {
            return;
        }
        this.fullScreenImmersive(window);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Plain assignment replaces any flags the window already had. The dialog does not take
        // input focus, and touches outside its area go to the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP;
        layoutParams.dimAmount = 0f;
        layoutParams.x = 0;
        // With TOP gravity, a y offset equal to the status bar height puts the dialog right under
        // it.
        layoutParams.y = getStatusBarHeight(mContext);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.permission_tip_dialog_sytle);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Android 9.0及以上，通过反射将刘海屏模式设为SHORT_EDGES，使内容占满刘海区域
     */
    private void setLayoutInDisplayCutoutMode(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            Class layoutParamsClazz = lp.getClass();
            int layoutInDisplayCutoutMode = lp.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // Any failure, such as the field being absent, is swallowed and leaves the previous
            // cutout mode in place.
            try {
                Field declaredField = layoutParamsClazz.getDeclaredField("layoutInDisplayCutoutMode");
                declaredField.setAccessible(true);
                declaredField.set(lp, layoutInDisplayCutoutMode);
                window.setAttributes(lp);
            } catch (Exception e) {
            }
        }
    }

    public int getStatusBarHeight(Context context) {
        if (null == context || null == context.getResources()) {
            // Fallback of 50 pixels when no context or resources are available.
            return 50;
        }
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = this.getWindow();
        if (window != null) {
            // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before any content is
            // set, which is why it comes before super.onCreate and setContentView.
            window.requestFeature(1);
        }

        super.onCreate(savedInstanceState);
        // initView runs only after setContentView, so findViewById can find the root layout.
        this.setLayoutInDisplayCutoutMode(window);
        this.setContentView(R.layout.common_ctrip_permission_tip_dialog);
        this.initView();
        this.initWindow(window);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void dismiss() {
        // Any Throwable from the framework dismiss, for example when the window is no longer
        // attached, is swallowed so that closing does not crash the caller.
        try {
            super.dismiss();
        } catch (Throwable e) {
        }
    }

    //convert to px
    public int getPixelFromDip(float dip) {
        // Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5, plus 0.5 makes 28.0, which
        // is cast to 28.
        float floatValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                this.getContext().getResources().getDisplayMetrics());
        return (int) (floatValue + 0.5F);
    }
}
