/*
 * Lazily created singleton that routes start and stop requests to either the AMap or the
 * system-provider location manager and hands them the listener set through addListener. A listener
 * has to be added before starting; destroy releases both underlying managers.
 */
package com.selvetix.group.maplocation.location;

import com.selvetix.group.maplocation.map.NativeLocationListener;

public class LocationManager {
    private static LocationManager instance;
    private NaviMapLocation naviMapLocation;
    private GoogleLocation googleLocation;
    private NativeLocationListener mListener;
    /**
     * Type 0 selects AMap; start treats every other value, not just 2, as the Google path.
     */
    public static final int LOCATION_NAVI = 0;
    public static final int LOCATION_GOOGLE = 2;
    private AMapLocationManager aMapLocationManager;
    private GoogleLocationManager googleLocationManager;

    public static LocationManager getInstance() {
        if (instance == null) {
            synchronized (LocationManager.class) {
                if (instance == null) {
                    instance = new LocationManager();
                }
            }
        }
        return instance;
    }
    private void start(int type,boolean onOnce){
        // Starting before addListener has been called does nothing and gives no callback.
        if(mListener == null)return;
        if (type == LOCATION_NAVI) {
            if(aMapLocationManager == null){
                // The underlying managers are singletons, so after destroy this returns the same
                // object with the listener it was first created with, not the current mListener.
                aMapLocationManager = AMapLocationManager.getInstance(mListener);
            }
            aMapLocationManager.start(onOnce);
        } else {
            if(googleLocationManager ==null){
                googleLocationManager = GoogleLocationManager.getInstance(mListener);
            }
            googleLocationManager.start(onOnce);
        }
    }


    public void destroy() {
        if (aMapLocationManager != null) {
            aMapLocationManager.destroy();
        }
        if (googleLocationManager != null) {
            googleLocationManager.destroy();
        }
        aMapLocationManager = null;
        googleLocationManager = null;
    }

    /**
     * Unlike destroy, this keeps both managers so a later start reuses them.
     */
    public void stopLocation(){
        if(aMapLocationManager != null){
            aMapLocationManager.stop();
        }
        if (googleLocationManager != null) {
            googleLocationManager.stop();
        }
    }

    private LocationManager() {
    }

    public void addListener(NativeLocationListener listener) {
        mListener = listener;
    }

    public void startLoacationForOnce(int type) {
        start(type,true);
    }
    public void startLocation(int type){
        start(type,false);
    }

}
