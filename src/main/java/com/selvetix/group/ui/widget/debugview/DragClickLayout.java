package com.selvetix.group.ui.widget.debugview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Container of the floating debug button: a move past the touch slop is reported as a drag
 * (offsets from the touch-down point), a touch without one stays a click for the child.
 */
public class DragClickLayout extends FrameLayout {

    public interface OnDragListener {
        void onDragStarted();

        void onDrag(float offsetX, float offsetY);
    }

    private OnDragListener onDragListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public DragClickLayout(Context context) {
        this(context, null);
    }

    public DragClickLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDragListener(OnDragListener listener) {
        this.onDragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(ev.getRawX() - downX) > touchSlop || Math.abs(ev.getRawY() - downY) > touchSlop)) {
                    dragging = true;
                    if (onDragListener != null) {
                        onDragListener.onDragStarted();
                    }
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging && onDragListener != null) {
            onDragListener.onDrag(event.getRawX() - downX, event.getRawY() - downY);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return true;
    }
}
