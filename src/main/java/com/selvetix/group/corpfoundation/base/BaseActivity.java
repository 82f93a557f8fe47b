package com.selvetix.group.corpfoundation.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.selvetix.group.corpfoundation.logger.CorpLog;

/**
 * Base Activity, unified life cycle
 * recording log
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Null until onCreate runs. After that it refers to this activity.
     */
    public Context activityContext = null;

    /**
     * Activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is the runtime subclass name, so each log line names the concrete activity
        // rather than BaseActivity.
        CorpLog.i(getClass().getSimpleName(), "onCreate " + getClass().getSimpleName());
        activityContext = this;
    }

    /**
     * Activity is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CorpLog.i(getClass().getSimpleName(), "onDestroy " + getClass().getSimpleName());
    }

    /**
     * A new intent is delivered to an existing Activity
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        CorpLog.i(getClass().getSimpleName(), "onNewIntent " + getClass().getSimpleName());
    }

    /**
     * Activity pause, its still partly visible
     * onStop will make the Activity invisible
     */
    @Override
    public void onPause() {
        super.onPause();
        CorpLog.i(getClass().getSimpleName(), "onPause " + getClass().getSimpleName());
    }

    /**
     * Restore Activity state when the Activity is recreated
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CorpLog.i(getClass().getSimpleName(), "onRestoreInstanceState " + getClass().getSimpleName());
    }

    /**
     * Activity is interactive with user
     */
    @Override
    public void onResume() {
        super.onResume();
        CorpLog.i(getClass().getSimpleName(), "onResume " + getClass().getSimpleName());
    }

    /**
     * Activity is invisible
     */
    @Override
    public void onStop() {
        super.onStop();
        CorpLog.i(getClass().getSimpleName(), "onStop " + getClass().getSimpleName());
    }

    // Applies the configured app language to the base context
    @Override
    public void attachBaseContext(Context newBase) {
        // Config.CURRENT_LANGUAGE is read when the context is attached, before onCreate. A
        // language change only affects activities attached after it.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Config.CURRENT_LANGUAGE));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
