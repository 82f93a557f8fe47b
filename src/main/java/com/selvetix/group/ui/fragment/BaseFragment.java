/*
 * Base support-library fragment that records a context, the hosting activity and a LoadingGifView
 * for subclasses, and writes a LeomaLogInfo message on resume, stop and destroy. Each message is
 * tagged with getFragmentName(), which subclasses override so the log names them. The context
 * comes from onAttach or setContext, with the activity as a fallback in onCreate. onBackPressed
 * defaults to false for subclasses to override.
 */
package com.selvetix.group.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvetix.group.corpfoundation.logger.LeomaLogInfo;
import com.selvetix.group.corpfoundation.ui.LoadingGifView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseFragment extends Fragment {

    public Context mContext;
    public Activity mActivity;
    public LoadingGifView loadingView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assigned unconditionally, so a value given to setContext before attach is replaced here.
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the activity only when neither onAttach nor setContext supplied a context.
        if (mContext == null) {
            mContext = getActivity();
        }
        mActivity = getActivity();
        // Built after the fallback above so it never receives a context that onAttach or the
        // activity could supply.
        loadingView = new LoadingGifView(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For WebViewComponent the message reads "WebViewComponent ONDESTORY"; the status enum's
        // own name supplies the second word.
        LeomaLogInfo.getInstance().addLogAtMessageLevel
                (LeomaLogInfo.Status.ONDESTORY, null, getFragmentName() + " " + LeomaLogInfo.Status.ONDESTORY.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        LeomaLogInfo.getInstance().addLogAtMessageLevel
                (LeomaLogInfo.Status.ONRESUME, null, getFragmentName() + " " + LeomaLogInfo.Status.ONRESUME.name());
    }

    @Override
    public void onStop() {
        super.onStop();
        LeomaLogInfo.getInstance().addLogAtMessageLevel
                (LeomaLogInfo.Status.ONSTOP, null, getFragmentName() + " " + LeomaLogInfo.Status.ONSTOP.name());
    }

    public Context context(){
        return mContext;
    }

    /**
     * Subclasses override this so lifecycle log lines carry their own class name instead of
     * "BaseFragment".
     */
    public String getFragmentName() {
        return BaseFragment.class.getSimpleName();
    }

    /**
     * Default answer is false; WebViewComponent overrides it to return whatever its web view
     * reports.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
