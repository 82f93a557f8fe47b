/*
 * Resizes an activity's content view when the soft keyboard shows or hides, by comparing the
 * window's visible height with the root view's height on each global layout. assistActivity builds
 * an instance whose constructor records the status bar height, hooks a layout listener on the
 * first child of android.R.id.content, and keeps that child's FrameLayout params. On the first
 * layout the listener records the child's height and its gap to the root view. Each later change
 * in visible height either fits the child above the keyboard or restores root height minus that
 * gap.
 */
package com.selvetix.group.ui.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.selvetix.htkjtrip.R;

public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.
    private static String TAG = "AndroidBug5497Workaround";
    /**
     * Same as passing heightFix false, which adds the status bar height back while the keyboard is
     * up.
     */
    public static void assistActivity(Activity activity) {
        assistActivity(activity, false);
    }

    public static void assistActivity(Activity activity, boolean heightFix) {
        // The instance is not stored anywhere; it stays reachable only through the layout listener
        // it registers.
        new AndroidBug5497Workaround(activity, heightFix);
    }

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private int statusBarHeight;
    private AndroidBug5497Workaround(Activity activity, boolean heightFix) {
        // For a null, finishing or destroyed activity, nothing is registered and the object does
        // nothing.
        if(activity == null || activity.isFinishing() || activity.isDestroyed() || activity.getResources() == null){
            return;
        }
        Log.d(TAG, "init");
        // The platform's status_bar_height dimension is looked up by name at runtime.
        int resourceId = activity.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        FrameLayout content = (FrameLayout)activity.findViewById(android.R.id.content);
        if(content == null){
            return;
        }
        content.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        mChildOfContent = content.getChildAt(0);
        if(mChildOfContent == null){
            return;
        }
        // The listener fires on every layout pass; its first pass captures the baseline heights
        // before any resize happens.
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(isFirst){
                    contentHeight = getChildOfContent().getHeight();
                    contentRootHeightDiff = getChildOfContent().getRootView().getHeight() - contentHeight;
                    isFirst = false;
                }
                possiblyResizeChildOfContent(heightFix);
            }
        });
        // The params are read here, before any layout callback can run, so they are set by the
        // time the resize code uses them.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    /**
     * Stays true until the first layout callback records contentHeight and contentRootHeightDiff.
     */
    private boolean isFirst = true;
    private int contentHeight;
    private void possiblyResizeChildOfContent(boolean heightFix) {
        if(mChildOfContent == null){
            return;
        }
        // Work happens only when the visible height changed since the last pass. The layout that
        // requestLayout triggers sees the same height and stops there.
        int usableHeightNow = computeUsableHeight();
        if(usableHeightNow != usableHeightPrevious){
// 获取 contentView Root 视图 (主题含有 ActionBar)
            View rootView = mChildOfContent.getRootView();
// 获取 ContentView Root 视图距离底部的高度, 键盘显示时, 其值即为键盘高度
            int distanceToBottom = rootView.getHeight() - usableHeightNow;

            int contentRootHeight = rootView.getHeight();
            Log.d(TAG, "[contentHeight=" + contentHeight + ", contentRootHeight=" + contentRootHeight + ", usableHeightNow=" + usableHeightNow + ", statusBarHeight=" + statusBarHeight + ", usableHeightPrevious=" + usableHeightPrevious + "]");
            // The keyboard counts as shown when more than a quarter of the root height is hidden.
            // For example, root 2000 and visible 1200 give a distance of 800, which is over 500,
            // so the height becomes 1200 with heightFix, or 1200 plus the status bar height
            // without it.
            boolean keyboardVisible = distanceToBottom > rootView.getHeight()/4;
            if (keyboardVisible) { // 是否弹起输入法对话框
                if(heightFix){
                    frameLayoutParams.height = contentRootHeight - distanceToBottom;
                }else{
                    frameLayoutParams.height = contentRootHeight - distanceToBottom + statusBarHeight;
                }
            }
            else {
                // 键盘关闭, 重置布局
                frameLayoutParams.height = contentRootHeight - contentRootHeightDiff;
            }
            Log.d(TAG, "设置页面高度："+frameLayoutParams.height);
            mChildOfContent.requestLayout();
            // Remembered so that the next pass can skip an unchanged height.
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * Height of the window area left visible by system windows such as the keyboard, taken from
     * getWindowVisibleDisplayFrame.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    /**
     * Root height minus content height at the first layout; it is subtracted again to restore the
     * layout once the keyboard closes.
     */
    private int contentRootHeightDiff;
    private View getChildOfContent() {
        return mChildOfContent;
    }

}
