/*
 * Shows arbitrary content inside a bubble with an arrow, placed on a chosen side of an anchor
 * view. setBubbleView wraps the content in a BubbleRelativeLayout unless it already is one, and
 * must be called before any show call, since show uses that layout and the content view. show maps
 * the side to an arrow pointing back at the anchor, then positions the window from the anchor's
 * screen coordinates; calling show while the window is visible dismisses it instead, so repeated
 * calls toggle it.
 */
package com.selvetix.group.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selvetix.group.corpfoundation.utils.ConvertUtils;

/**
 * 带箭头的气泡弹窗
 */
public class BubblePopupWindow extends PopupWindow {

    private Context context;
    private BubbleRelativeLayout bubbleView;

    public BubblePopupWindow(Context context) {
        this.context = context;

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(false);
        // Disabling clipping lets the window be placed partly beyond the screen edges, as the
        // computed positions can be negative.
        setClippingEnabled(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public int getMeasureHeight() {
        // measure(0,0) passes UNSPECIFIED specs, so the result is the content's preferred size,
        // not the size set through setParam.
        getContentView().measure(0,0);
        return getContentView().getMeasuredHeight();
    }

    public int getMeasuredWidth() {
        getContentView().measure(0,0);
        return getContentView().getMeasuredWidth();
    }

    public void setBubbleView(View bubbleView) {
        if (bubbleView instanceof BubbleRelativeLayout) {
            this.bubbleView = (BubbleRelativeLayout) bubbleView;
            setContentView(this.bubbleView);
        } else {
            this.bubbleView = new BubbleRelativeLayout(context);
            this.bubbleView.setBackgroundColor(Color.TRANSPARENT);
            this.bubbleView.addView(bubbleView);
            setContentView(this.bubbleView);
        }
    }

    public void setParam(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * 默认居中显示
     * @param anchorView
     */
    public void show(View anchorView) {
        // An arrow offset of half the measured width puts the arrow at the middle of the bubble.
        show(anchorView, Gravity.TOP, getMeasuredWidth() / 2);
    }

    /**
     * 默认居中显示
     * @param anchorView
     */
    public void show(View anchorView, int gravity) {
        show(anchorView, gravity, getMeasuredWidth() / 2);
    }

    /**
     *
     * @param anchorView the view on which to pin the popup window
     * @param gravity see the detail in Gravity
     * @param bubbleOffsetFromLeft 气泡箭头的偏移
     */
    public void show(View anchorView, int gravity, float bubbleOffsetFromLeft) {
        if (isShowing()) {
            dismiss();
        } else {
            // The arrow points opposite to the gravity, back at the anchor; an unhandled gravity
            // keeps LEFT here and then matches no case below, so nothing is shown.
            BubbleRelativeLayout.BubbleLegOrientation orientation = BubbleRelativeLayout.BubbleLegOrientation.LEFT;
            switch (gravity) {
                case Gravity.TOP:
                    orientation = BubbleRelativeLayout.BubbleLegOrientation.BOTTOM;
                    break;
                case Gravity.LEFT:
                    orientation = BubbleRelativeLayout.BubbleLegOrientation.RIGHT;
                    break;
                case Gravity.RIGHT:
                    orientation = BubbleRelativeLayout.BubbleLegOrientation.LEFT;
                    break;
                case Gravity.BOTTOM:
                    orientation = BubbleRelativeLayout.BubbleLegOrientation.TOP;
                    break;
                default:
            }
            bubbleView.setBubbleParams(orientation, bubbleOffsetFromLeft);

            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            switch (gravity) {
                case Gravity.TOP:
                    // Example: an anchor at (40, 500) with a 120px-tall bubble puts the bubble's
                    // top-left at (40, 380), so its bottom edge meets the anchor's top.
                    showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0],
                            location[1] - getMeasureHeight());
                    break;
                case Gravity.LEFT:
                    showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0] - getMeasuredWidth(),
                            location[1] - anchorView.getHeight() / 2);
                    break;
                case Gravity.RIGHT:
                    showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0] + anchorView.getWidth(),
                            location[1] - anchorView.getHeight() / 2);
                    break;
                case Gravity.BOTTOM:
                    // Shifts the drop-down left by the content width less its padding and 16dp;
                    // e.g. width 300, padding 10 on each side and 16dp = 32px give an x offset of
                    // -248.
                    showAsDropDown(anchorView, -(getMeasuredWidth() - bubbleView.getPaddingLeft() - bubbleView.getPaddingRight() - ConvertUtils.dipToPx(16.0f)), 0);
                    break;
                default:
            }
        }
    }

}
