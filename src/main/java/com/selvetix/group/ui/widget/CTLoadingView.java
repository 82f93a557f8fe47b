package com.selvetix.group.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.selvetix.group.model.protocol.OnLoadingViewListener;
import com.selvetix.htkjtrip.R;

/**
 * A loading overlay over a parent view: a dimmed full-size layer with a spinner that swallows
 * touches while shown. It is added to the parent when shown and removed when hidden. Calls may
 * come from any thread; the work runs on the main thread.
 */
public class CTLoadingView extends FrameLayout {

    private final ViewGroup parentView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnLoadingViewListener listener;
    private boolean hiding;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            hide(true);
            if (listener != null) {
                listener.onTimeOut();
            }
        }
    };

    public CTLoadingView(ViewGroup parent, Context context, OnLoadingViewListener listener) {
        super(context);
        this.parentView = parent;
        this.listener = listener;
        setBackgroundColor(Color.parseColor("#33000000"));
        setClickable(true);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public OnLoadingViewListener getListener() {
        return listener;
    }

    public void setListener(OnLoadingViewListener listener) {
        this.listener = listener;
    }

    public void updateLoading(boolean isShowLoading, boolean animated) {
        updateLoading(isShowLoading, animated, 0);
    }

    /**
     * Shows or hides the overlay, fading when animated. A positive maxDuration (ms) hides it again
     * after that time and tells the listener onTimeOut; hiding earlier cancels that.
     */
    public void updateLoading(final boolean isShowLoading, final boolean animated, final int maxDuration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLoading(isShowLoading, animated, maxDuration);
                }
            });
            return;
        }
        mainHandler.removeCallbacks(timeout);
        if (isShowLoading) {
            show(animated);
            if (maxDuration > 0) {
                mainHandler.postDelayed(timeout, maxDuration);
            }
        } else {
            hide(animated);
        }
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    private void show(boolean animated) {
        if (parentView == null) return;
        hiding = false;
        if (getParent() == null) {
            parentView.addView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        bringToFront();
        clearAnimation();
        if (animated) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.ct_loading_fade_in));
        }
    }

    private void hide(boolean animated) {
        if (getParent() == null) return;
        hiding = true;
        clearAnimation();
        if (!animated) {
            ((ViewGroup) getParent()).removeView(this);
            return;
        }
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.ct_loading_fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removed outside the drawing pass; a show during the fade keeps the overlay.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hiding && getParent() != null) {
                            ((ViewGroup) getParent()).removeView(CTLoadingView.this);
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(fadeOut);
    }
}
