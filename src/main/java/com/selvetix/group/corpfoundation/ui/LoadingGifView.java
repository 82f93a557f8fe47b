/*
 * Shows a spinning loading image above its sibling views. The constructor inflates the layout into
 * this view, and attaching to a window looks up the image. showLoading starts a linear rotation
 * and hideLoading stops it and clears the image, while isLoading turns repeated calls into no-ops.
 */
package com.selvetix.group.corpfoundation.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvetix.htkjtrip.corpfoundation.R;

public class LoadingGifView extends RelativeLayout {

    private Context mContext;
    private View rootView;
    private ImageView loadingImageView;
    /**
     * Guards both show and hide, so a second showLoading does not restart the animation and a
     * second hideLoading does not clear the image again.
     */
    private boolean isLoading;

    public LoadingGifView(Context context) {
        super(context);
        mContext = context;
        rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_loading_view, this);
    }

    public void hideLoading() {
        if (!isLoading)
            return;

        isLoading = false;
        loadingImageView.setImageDrawable(null);
        loadingImageView.clearAnimation();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The image view is looked up only here, so showLoading and hideLoading expect the view to
        // have been attached to a window first.
        loadingImageView = rootView.findViewById(R.id.iv_loading);
    }

    public void showLoading() {
        if (isLoading)
            return;

        isLoading = true;

        loadingImageView.setImageResource(R.drawable.loading);

        Animation loadingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim);
        LinearInterpolator lin = new LinearInterpolator();
        // Replaces the animation's own interpolator so the rotation turns at a constant speed.
        loadingAnim.setInterpolator(lin);
        loadingImageView.startAnimation(loadingAnim);
        // Moves this view above its siblings so the spinner is not drawn underneath them.
        bringToFront();
    }
}
