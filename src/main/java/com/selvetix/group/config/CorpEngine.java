/*
 * Creates a lazily built singleton holding app-wide state. On first use it classifies the launch
 * as a normal run, a fresh install or an update by comparing the current version name with the one
 * saved in preferences. It also derives the home location from Config.PRODUCTION_URL and sets up
 * activity codes. updateHomeLocation later rewrites the Config host and the URLs built from it,
 * and the static helpers look up activities in ActivityStack. CorpConfig.appContext must be set
 * before the first getInstance call.
 */
package com.selvetix.group.config;

import android.app.Activity;
import android.util.Log;

import com.selvetix.group.corpfoundation.base.ActivityStack;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.Env;
import com.selvetix.group.corpfoundation.http.TravelHTTPClient;
import com.selvetix.group.corpfoundation.utils.IOUtils;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.leoma.model.HomeLocationBean;
import com.selvetix.group.model.dto.AppStatus;
import com.selvetix.group.ui.activity.BaseCorpWebActivity;
import com.selvetix.group.util.ActivityUtils;
import com.selvetix.group.util.AppUtils;

import java.util.Collections;
import java.util.List;

/**
 * @description 商旅用到的公共数据
 */
public class CorpEngine {

    private static CorpEngine instance;
    private AppStatus appStatus;
    private HomeLocationBean homeLocation;
    public String noteUploadUrl;

    private CorpEngine(){
        initAppStatus();
        initHomeLocation();
        ActivityUtils.initActivityCode(CorpConfig.appContext);
    }

    /**
     * The instance is created on the first call, so the constructor's preference read and write
     * happen once per process.
     */
    public static CorpEngine getInstance() {
        if ( instance == null ) {
            instance = new CorpEngine();
        }
        return instance;
    }

    public AppStatus appStatus(){
        return appStatus;
    }

    /**
     * @description 初始化app状态
     */
    private void initAppStatus() {
        String currentVersion = AppUtils.getVersionName(CorpConfig.appContext);
        String prefVersion = SharedPreferenceUtils.getString(CorpConfig.CORP_APP_VERSION, "");
        // Example: with no saved value the saved string is "", which differs from any non-empty
        // current version and gives NewInstall; a saved value that is non-empty but different
        // gives Update; identical strings give Normal.
        if (currentVersion.equals(prefVersion)) {
            // general
            appStatus = AppStatus.Normal;
        } else {
            if (prefVersion.length() == 0){
                // new install
                appStatus = AppStatus.NewInstall;
            }else {
                appStatus = AppStatus.Update;
            }
            // The version is saved only when it has changed, so the next launch with the same
            // version is classified as Normal.
            SharedPreferenceUtils.putString(CorpConfig.CORP_APP_VERSION, currentVersion);
        }
    }

    /**
     * @description 修改首页站点路由
     */
    public void updateHomeLocation(String url){
        // If the new URL matches the current host, ignoring case, nothing is rebuilt.
        if ( Config.PROD_HOST.equalsIgnoreCase(url) ){
            return;
        }
        HomeLocationBean bean = HomeLocationBean.generateLocation(url);
        // The new location is stored on the singleton and not on this, so callers of the static
        // homeLocation() see it.
        CorpEngine.getInstance().homeLocation = bean;
        Config.PROD_HOST = url;
        Log.d("=======sssssy",url);
        // Plain concatenation with no separator means url should end with "/": for a url of "H/",
        // PRODUCTION_URL becomes "H/travel/" and LAUNCH_URL becomes "H/travel/" followed by
        // HOME_PATH.
        Config.PRODUCTION_URL = Config.PROD_HOST + "travel/";

        Config.LAUNCH_URL = Config.PRODUCTION_URL + Config.HOME_PATH;
        // The HTTP client's base URL is switched to the new host only when Env.isDebug is set.
        if ( Env.isDebug ){
            TravelHTTPClient.getInstance().updateRetrofitBaseUrl(Config.PROD_HOST + "corpApi/basic/");
        }
    }

    /**
     * Returns null when the stack is empty or holds no BaseCorpWebActivity; otherwise returns the
     * match found first after the list is reversed, that is, the one nearest the end of the list
     * from all().
     */
    public static BaseCorpWebActivity currentWebActivity(){
        List<Activity> activityList = ActivityStack.Instance().all();
        if ( IOUtils.isListEmpty(activityList) ){
            return null;
        }
        Collections.reverse(activityList);
        for (Activity activity : activityList) {
            if ( activity instanceof BaseCorpWebActivity){
                return ((BaseCorpWebActivity) activity);
            }
        }
        return null;
    }

    public static Activity currentActivity(){
        return ActivityStack.Instance().curr();
    }

    /**
     * Being static, this calls getInstance and so runs the constructor if no instance exists yet.
     */
    public static HomeLocationBean homeLocation(){
        return CorpEngine.getInstance().homeLocation;
    }
    private void initHomeLocation(){
        homeLocation = HomeLocationBean.generateLocation(Config.PRODUCTION_URL);
    }
}
