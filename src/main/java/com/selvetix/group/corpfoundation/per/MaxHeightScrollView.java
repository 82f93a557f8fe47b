/*
 * A ScrollView whose height is capped: the cap comes from the uimhsv_max_height attribute, or is
 * half the screen height when the attribute is absent, and setMaxHeight can replace it. onMeasure
 * passes the cap to ScrollView as an upper bound, so short content wraps and tall content scrolls
 * inside it.
 */
package com.selvetix.group.corpfoundation.per;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.selvetix.htkjtrip.corpfoundation.R;

public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        this(context,null);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        invalidate();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.UIMaxHeightScrollView);
        // Default example: on a display 2400 pixels tall with no attribute set, the cap is 1200
        // pixels.
        maxHeight=attributes.getDimensionPixelSize(R.styleable.UIMaxHeightScrollView_uimhsv_max_height,getScreenHeight(getContext())/2);
        attributes.recycle();
    }

    public static int getScreenHeight(android.content.Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is dropped and replaced by AT_MOST maxHeight, so the parent's
        // limit plays no part here.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));

    }
}
