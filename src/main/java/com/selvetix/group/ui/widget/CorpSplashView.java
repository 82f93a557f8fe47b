/*
 * Keeps one no-network overlay, inflated from no_net_layout, on top of the current activity's
 * window decor view. getInstance binds it to an activity and rebuilds its views. showMask and
 * showNoNet attach the same rootView after a delay and hideAll detaches it, each through
 * CorpTaskDispatcher.runOnUIThread. Pressing the refresh button calls the listener's onRetry,
 * shows the progress image and disables the button until reset re-enables it. Ownership is checked
 * by comparing local class names, and showing means only that rootView has a parent.
 */
package com.selvetix.group.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.model.protocol.OnNoNetRetryListerner;
import com.selvetix.group.ui.activity.BaseCorpActivity;
import com.selvetix.htkjtrip.R;

public class CorpSplashView {

    /**
     * One shared instance for the whole app. Later getInstance(activity, ...) calls rebind the
     * context, listener and class name and inflate the views again for that activity.
     */
    public static CorpSplashView instance;
    private ViewGroup rootView;
    private Context mContext;
    private ViewGroup decorView;
    private String viewHolder;
    private Button refreshBtn;
    private ImageView progressIv;
    private OnNoNetRetryListerner noNetListener;

    /**
     * Rebinding keeps this order: initContext swaps in the new activity, then refreshView detaches
     * the old rootView from its parent, and only then does initViews replace rootView, so the old
     * overlay cannot stay attached to the previous window. actionSet must follow because the new
     * button has no click listener yet.
     */
    public static CorpSplashView getInstance(Activity activity, OnNoNetRetryListerner noNetListener) {
        if (instance == null) {
            instance =  new CorpSplashView(activity,noNetListener);
        }else{
            instance.initContext(activity,noNetListener);
            instance.refreshView();
            instance.initViews();
            instance.actionSet();
        }
        return instance;
    }

    public static CorpSplashView getInstance() {
        return instance;
    }

    /**
     * Drops the shared instance when the activity it was built for is destroyed, so that
     * activity is not kept.
     */
    public static void release(Activity activity) {
        if (instance != null && instance.mContext == activity) {
            instance = null;
        }
    }

    private CorpSplashView(Activity activity, OnNoNetRetryListerner noNetListener) {
        initContext(activity, noNetListener);
        initViews();
        actionSet();
    }

    private void initContext(Activity activity, OnNoNetRetryListerner noNetListener) {
        this.mContext = activity;
        viewHolder = activity.getLocalClassName();
        this.noNetListener = noNetListener;
    }

    private void initViews() {
        // The decor view is passed as parent only so layout params resolve; attachToRoot is false,
        // so nothing shows until a show method adds rootView.
        rootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.no_net_layout,
                decorView = (ViewGroup) ((Activity) mContext).getWindow().getDecorView(), false);
        refreshBtn = rootView.findViewById(R.id.btn_refresh);
        progressIv = rootView.findViewById(R.id.iv_progress);
    }

    private void refreshView() {
        decorView = (ViewGroup) ((Activity) mContext).getWindow().getDecorView();
        if (isAdded()) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    /**
     * The match is by class name, not by instance, so another activity of the same class also
     * counts as the owner.
     */
    public boolean isAddedToActivity(BaseCorpActivity activity) {
        return TextUtils.equals(activity.getLocalClassName(), viewHolder) && isAdded();
    }

    public boolean isNoNeting(BaseCorpActivity baseCorpActivity) {
        return TextUtils.equals(baseCorpActivity.getLocalClassName(), viewHolder) && isMaskShowing();
    }

    public boolean isSplashing(BaseCorpActivity baseCorpActivity) {
        return TextUtils.equals(baseCorpActivity.getLocalClassName(), viewHolder) && isMaskShowing();
    }


    public void showMask(long delay) {
        if(isMaskShowing()){
            return;
        }
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because another posted show may have attached
                // rootView during the delay, and adding a view that already has a parent throws.
                if (!isAdded()) {
                    decorView.addView(rootView);
                    rootView.bringToFront();
                }
            }
        }, delay);
    }


    public void showNoNet(long delay) {
        if(isMaskShowing()){
            return;
        }
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    decorView.addView(rootView);
                }
                // Runs even when rootView was attached meanwhile by another task, raising it above
                // views added since.
                decorView.bringChildToFront(rootView);
            }
        }, delay);
    }

    private OnNoNetRetryListerner getNoNetListener() {
        return noNetListener;
    }

    private void actionSet() {
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled and the progress image visible until reset is called.
                getNoNetListener().onRetry();
                progressIv.setVisibility(View.VISIBLE);
                refreshBtn.setEnabled(false);
            }
        });
    }

    private boolean isMaskShowing() {
        return isAdded();
    }


    public void clearParent() {
        hideAll(0);
    }

    /**
     * Even with delay 0, as clearParent passes, the removal goes through the dispatcher rather
     * than running inline here.
     */
    public void hideAll(long delay) {
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    decorView.removeView(rootView);
                }
            }
        }, delay);
    }

    public boolean isAdded() {
        return rootView != null && rootView.getParent() != null;
    }

    public boolean isShowing() {
        return isMaskShowing();
    }

    public void reset(long delay) {
        CorpTaskDispatcher.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (progressIv.getVisibility() == View.VISIBLE)
                    progressIv.setVisibility(View.GONE);
                refreshBtn.setEnabled(true);
            }
        },delay);
    }
}
