/*
 * Wraps the AMap location client as a process-wide singleton that turns its callbacks into
 * LocationInfo results for one NativeLocationListener. start lazily builds the client after
 * recording privacy consent, configures high-accuracy single or 1-second periodic updates, and
 * registers this object as the callback. onLocationChanged filters each fix and forwards success
 * or failure. stop pauses updates but keeps the client, while destroy releases it so the next
 * start builds a new one.
 */
package com.selvetix.group.maplocation.location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.maplocation.map.NativeLocationListener;

public class AMapLocationManager implements AMapLocationListener {
    private static AMapLocationManager aMapLocationManager;
    private AMapLocationClient mClient;
    private NativeLocationListener nativeLocationListener;

    private AMapLocationManager(NativeLocationListener listener) {
        nativeLocationListener = listener;
    }

    /**
     * Only the listener from the first call is stored; later calls return the existing instance
     * and ignore their argument.
     */
    public static AMapLocationManager getInstance(NativeLocationListener listener) {
        if (aMapLocationManager == null) {
            aMapLocationManager = new AMapLocationManager(listener);
        }
        return aMapLocationManager;
    }

    /**
     * Stops and unregisters before onDestroy, then clears mClient so a later start goes through
     * client creation and the consent calls again.
     */
    public synchronized void destroy() {
        if (mClient != null) {
            stop();
            mClient.unRegisterLocationListener(this);
            mClient.onDestroy();
        }
        mClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A fix counts as valid only when it is non-null, has error code 0 and both coordinates
        // are nonzero; a fix exactly on the equator or prime meridian is therefore reported as a
        // failure.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0 && aMapLocation.getLatitude() != 0 && aMapLocation.getLongitude() != 0) {
            CorpLog.e("onLocationChanged",aMapLocation.toStr());
            LocationInfo mapLocation = new LocationInfo();
            mapLocation.setAccuracy(aMapLocation.getAccuracy());
            // Coordinates are passed on as decimal strings from Double.toString, for example
            // 31.2304 becomes "31.2304".
            mapLocation.setLatitude(Double.toString(aMapLocation.getLatitude()));
            mapLocation.setLongitude(Double.toString(aMapLocation.getLongitude()));
            nativeLocationListener.onLocateSuccess(mapLocation);
        } else {
            // A null callback gives the listener a null message rather than a description.
            nativeLocationListener.onLocateFailed(aMapLocation != null ? aMapLocation.getDescription() : null);
        }
    }

    public synchronized void start(boolean isOnce) {
        if (mClient == null) {
            try {
                // Privacy agreement and display are recorded before the constructor runs; if
                // anything here throws, start returns with mClient still null, so nothing starts
                // and the next call retries.
                AMapLocationClient.updatePrivacyAgree(CorpContextHolder.getContext(), true);
                AMapLocationClient.updatePrivacyShow(CorpContextHolder.getContext(), true, true);
                mClient = new AMapLocationClient(CorpContextHolder.getContext());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // A call while a request is running, whether single or periodic, returns without applying
        // the new isOnce mode.
        if (mClient.isStarted()) {
            return;
        }
        AMapLocationClientOption mapLocationClientOption = new AMapLocationClientOption();
        mapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        if (isOnce) {
            // Single mode asks for one fix and the latest available one; the client is not stopped
            // by this class afterwards, so stop or destroy still apply.
            mapLocationClientOption.setOnceLocation(true);
            mapLocationClientOption.setOnceLocationLatest(true);
        } else {
            // Periodic mode requests a fix every 1000 ms.
            mapLocationClientOption.setInterval(1000);
        }
        mapLocationClientOption.setWifiScan(true);
        mClient.setLocationOption(mapLocationClientOption);
        mClient.setLocationListener(this);
        mClient.startLocation();
    }

    public synchronized void  stop(){
        if(mClient != null){
            mClient.stopLocation();
        }
    }
}
