/*
 * Base activity for the app's screens that ties lifecycle events into shared services. onCreate
 * fetches the CorpEngine singleton, fills screen info when Config.ScreenWidth is unset, clears
 * notifications, and in debug builds shows a debug overlay. attachBaseContext wraps the context
 * for Config.CURRENT_LANGUAGE. Contact-pick results go to the OnPickListener set through
 * setPickListener, while GPS and permission-settings results are posted on EventBus. The back key
 * closes the latest backable dialog fragment found through dialogTags, hides the splash and
 * picture views, and then falls through to the normal key handling.
 */
package com.selvetix.group.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.Env;
import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.logger.LeomaLogInfo;
import com.selvetix.group.model.dto.Contact;
import com.selvetix.group.model.event.debug.ReLocateEvent;
import com.selvetix.group.model.handler.CorpFragmentExchangeController;
import com.selvetix.group.model.protocol.OnPickListener;
import com.selvetix.group.plugin.PermissionSettingEvent;
import com.selvetix.group.ui.fragment.CorpBaseDialogFragment;
import com.selvetix.group.ui.widget.CorpPicExhibitionView;
import com.selvetix.group.ui.widget.CorpSplashView;
import com.selvetix.group.ui.widget.debugview.CorpDebugView;
import com.selvetix.group.util.AppUtils;
import com.selvetix.group.util.ContactUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BaseCorpActivity extends FragmentActivity {

    private long startGifTime;
    private boolean taskCanceled;
    /**
     * Filled from CorpEngine.getInstance() in onCreate and null before that.
     */
    public CorpEngine corpEngine;

    /**
     * Any exception thrown while dispatching a touch is swallowed, and the event is reported as
     * not handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (!Env.isDebug) {
                return super.dispatchTouchEvent(ev);
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Cancels all of this app's notifications; onCreate calls it for every activity.
     */
    public void cancelAllNotifications(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager!=null){
            notificationManager.cancelAll();
        }
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Any result, whether OK or cancelled, just posts a
     * PermissionSettingEvent.
     */
    private ActivityResultLauncher permissionSettingResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        PermissionSettingEvent permissionSettingEvent = new PermissionSettingEvent();
        EventBus.getDefault().post(permissionSettingEvent);
    });

    /**
     * Request codes handled in onActivityResult below; subclasses use their own, such as 1024 for
     * file picking.
     */
    public static final int REQUEST_DEVICE_CONTACTS = 1001;
    public static final int GPS_REQUEST_CODE = 1002;
    /**
     * Receives picked contacts; it stays set after a result until setPickListener replaces it.
     */
    public OnPickListener mOnPickListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(REQUEST_DEVICE_CONTACTS == requestCode){//拾取系统联系人
            // A cancelled pick or missing data calls onPickCancel, and with no listener the result
            // is dropped.
            if (resultCode == RESULT_OK && data != null) {//拾取系统联系人成功
                // The contact is read through ContactUtil from the content Uri that the picker
                // returns.
                Contact contact = ContactUtil.getContactByUri(data.getData());
                if (mOnPickListener != null) {
                    mOnPickListener.onPickFinish(contact);
                }
            } else {
                if (mOnPickListener != null) {
                    mOnPickListener.onPickCancel();
                }
            }
        }
        // Any result for the GPS settings request, whatever its resultCode, posts
        // ReLocateEvent(true).
        if(GPS_REQUEST_CODE == requestCode) {
            EventBus.getDefault().post(new ReLocateEvent(true));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CorpLog.i("BaseCorpActivity","onCreate BaseCorpActivity");
        CorpLog.i(getClass().getSimpleName(),"onCreate "+getClass().getSimpleName());
        corpEngine = CorpEngine.getInstance();

        // A width of 1 or less is taken as not yet measured, so generateScreenInfo runs only in
        // that case.
        if(Config.ScreenWidth<=1){
            AppUtils.generateScreenInfo(this);
        }
        cancelAllNotifications();
        // In debug builds, every activity created shows its own CorpDebugView.
        if (Env.isDebug){
           final CorpDebugView debugView = new CorpDebugView(this);
           debugView.showDebugView();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CorpLog.i(getClass().getSimpleName(),"onNewIntent "+getClass().getSimpleName());
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping here makes this activity's resources resolve in Config.CURRENT_LANGUAGE from
        // the start.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Config.CURRENT_LANGUAGE));
    }
    @Override
    public void onPause() {
        super.onPause();
        CorpLog.i(getClass().getSimpleName(),"onPause "+getClass().getSimpleName());
        System.gc();
    }

    @Override
    public void onStop() {
        super.onStop();
        CorpLog.i(getClass().getSimpleName(),"onStop "+getClass().getSimpleName());
        // Lifecycle transitions are also written to the LeomaLogInfo message log under the local
        // class name.
        LeomaLogInfo.getInstance().addLogAtMessageLevel(LeomaLogInfo.Status.ONSTOP, null, getLocalClassName() + " " + LeomaLogInfo.Status.ONSTOP.name());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CorpLog.i(getClass().getSimpleName(),"onRestoreInstanceState "+getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        CorpLog.i(getClass().getSimpleName(),"onResume "+getClass().getSimpleName());
        LeomaLogInfo.getInstance().addLogAtMessageLevel(LeomaLogInfo.Status.ONRESUME, null, getLocalClassName() + " " + LeomaLogInfo.Status.ONRESUME.name());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setPickListener(OnPickListener pickListener) {
        mOnPickListener = pickListener;
    }

    /**
     * Returns the live list, not a copy, so callers add and remove tags on it directly.
     */
    public List<String> getDialogFragmentTags() {
        return dialogTags;
    }
    /**
     * onKeyDown searches this list from the last entry back, so later tags take priority, and tags
     * whose fragment no longer exists are skipped.
     */
    public List<String> dialogTags = new ArrayList<>();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
            //强制关闭弹框相关
            Fragment fragment = null;
            // For example, with tags [a, b, c] where c's fragment is gone, c finds nothing, and b
            // is found and ends the loop.
            for(int i = dialogTags.size()-1; i >=0; i--){
                String tag = dialogTags.get(i);
                fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if(fragment!=null){
                    break;
                }
            }
            // Only a CorpBaseDialogFragment that reports isBackable is removed; any other fragment
            // stays open.
            if (fragment != null && fragment instanceof CorpBaseDialogFragment) {
                CorpBaseDialogFragment dialogFragment = (CorpBaseDialogFragment) fragment;
                if(dialogFragment.isBackable()){
                    CorpFragmentExchangeController.removeFragment(getSupportFragmentManager(), dialogFragment);
                }
            }
            // The splash is hidden only if an instance exists and is currently showing.
            if (null != CorpSplashView.getInstance() && CorpSplashView.getInstance().isShowing()) {
                CorpSplashView.getInstance().hideAll(350);
            }
            CorpPicExhibitionView.hideExhibitor();
        }
        // The back key still reaches the default handling after a dialog has been closed.
        return super.onKeyDown(keyCode, event);
    }

    @NonNull
    public ActivityResultLauncher getPermissionSettingResultLauncher() {
        return permissionSettingResultLauncher;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the shared splash and picture views to release this activity before the destroy is
        // logged.
        CorpSplashView.release(this);
        CorpPicExhibitionView.release(this);
        CorpLog.i(getClass().getSimpleName(),"onDestroy "+getClass().getSimpleName());
        LeomaLogInfo.getInstance().addLogAtMessageLevel(LeomaLogInfo.Status.ONDESTORY, null, getLocalClassName() + " " + LeomaLogInfo.Status.ONDESTORY.name());
    }
}
