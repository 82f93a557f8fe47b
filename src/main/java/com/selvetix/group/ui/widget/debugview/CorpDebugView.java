/*
 * Builds a floating debug button that opens the debug screen when tapped and can be dragged within
 * the activity window. The constructor inflates the layout and wires both listeners. Nothing
 * appears until showDebugView attaches the root to the decor view, which also supplies the bounds
 * the drag listener checks. The context must be a BaseCorpActivity, because its window is read on
 * show.
 */
package com.selvetix.group.ui.widget.debugview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.ctrip.ct.corpdebug.R;
import com.selvetix.group.ui.activity.BaseCorpActivity;

public class CorpDebugView {

    private Context mContext;
    private View rootView;
    /**
     * Assigned on each show; onDrag reads its size, so dragging relies on the view having been
     * shown.
     */
    private ViewGroup decorView;


    public CorpDebugView(Context context) {
        this.mContext = context;
        initView();
    }

    private void initView() {
        rootView = View.inflate(mContext, R.layout.debug, null);

        ImageView btnToggle = rootView.findViewById(R.id.btn_toggle);
        btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouter.getInstance().build("/CorpDebug/DebugActivity").navigation();
            }
        });


        DragClickLayout dragClickLayout = (DragClickLayout) rootView;

        dragClickLayout.setOnDragListener(new DragClickLayout.OnDragListener() {
            public float dragStartX;
            public float dragStartY;

            @Override
            public void onDragStarted() {
                // The offsets passed to onDrag are relative to the drag start, so the translation
                // held at this moment is the base they are added to.
                dragStartX = rootView.getTranslationX();
                dragStartY = rootView.getTranslationY();
            }

            // Each axis is checked separately, so reaching one edge still allows movement along
            // the other. Example: left 900, right 1000, decor width 1080, start 0 and offsetX 100
            // put the right edge at 1100, so X stays put while Y may still change.
            @Override
            public void onDrag(float offsetX, float offsetY) {
                // Only move horizontally while the view stays inside the decor view
                if ((rootView.getLeft() + dragStartX + offsetX >= 0) && (rootView.getRight() + dragStartX + offsetX <= decorView.getWidth())) {
                    rootView.setTranslationX(dragStartX + offsetX);
                }

                // Only move vertically while the view stays inside the decor view
                if ((rootView.getTop() + dragStartY + offsetY >= 0) && (rootView.getBottom() + dragStartY + offsetY <= decorView.getHeight())) {
                    rootView.setTranslationY(dragStartY + offsetY);
                }
            }
        });
    }

    private void updateView() {
        // Detaching first lets repeated calls re-add the view rather than fail on a child that
        // already has a parent.
        if (rootView != null && rootView.getParent() != null){
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        decorView = (ViewGroup) ((BaseCorpActivity)mContext).getWindow().getDecorView();
        decorView.addView(rootView, layoutParams);
    }


    public void showDebugView() {
        updateView();
    }
}
