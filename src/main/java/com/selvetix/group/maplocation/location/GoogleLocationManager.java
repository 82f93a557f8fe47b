/*
 * Uses the Android system LocationManager to get fixes from the GPS and network providers and
 * passes each as a LocationInfo to a single NativeLocationListener. It is a process-wide singleton
 * whose isStarted and isOnce flags tie start, stop and the update callback together: start
 * subscribes this object to the enabled providers, onLocationChanged reports each fix and
 * unsubscribes after the first success in single mode, and stop removes all updates and resets
 * both flags.
 */
package com.selvetix.group.maplocation.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.maplocation.map.NativeLocationListener;

public class GoogleLocationManager implements LocationListener {
    private android.location.LocationManager locationManager;// GPS定位管理器
    private NativeLocationListener mListener;
    private static GoogleLocationManager googleLocManager;
    private volatile boolean isStarted;
    private boolean isOnce;

    private GoogleLocationManager(NativeLocationListener listener) {
        mListener = listener;
    }

    /**
     * The listener is captured only when the instance is first created; later arguments are not
     * used.
     */
    public static GoogleLocationManager getInstance(NativeLocationListener listener) {
        if (googleLocManager == null) {
            googleLocManager = new GoogleLocationManager(listener);
        }
        return googleLocManager;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Clearing locationManager makes the next start look up the system service again.
     */
    public synchronized void destroy() {
        stop();
        locationManager = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            if (mListener == null) {
                // Without a listener there is nowhere to report, so updates are removed.
                stop();
                return;
            }
            if (location == null) {
                mListener.onLocateFailed("Location Failed");
                return;
            }
            LocationInfo info = new LocationInfo();
            info.setLatitude(Double.toString(location.getLatitude()));
            info.setLongitude(Double.toString(location.getLongitude()));
            info.setAccuracy(location.getAccuracy());
            mListener.onLocateSuccess(info);
            // In single mode the first successful fix from either provider stops both
            // subscriptions, because stop removes every update registered for this listener.
            if (isOnce) stop();
            CorpLog.d("GPS", "Google||" + info.toString());
        } catch (Exception e) {
            stop();
            CorpLog.i("Leoma", "Google GPS Location Failed");
            e.printStackTrace();
        }
    }

    public synchronized void start(boolean isOnces) {
        // The mode is stored even when already started, so it can switch a running subscription
        // between single and continuous.
        isOnce = isOnces;
        if (!isStarted) {
            if (locationManager == null) {
                locationManager = (android.location.LocationManager) CorpContextHolder.getContext().getSystemService(Context.LOCATION_SERVICE);
            }
            if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                // Each provider is asked for updates at most every 60000 ms and after 100 m of
                // movement; a disabled provider is skipped.
                locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 60000L, 100, this);
            }
            if (locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 60000L, 100, this);
            }
        }
        // Set even when neither provider is enabled, so further start calls request nothing until
        // stop resets the flag.
        isStarted = true;
    }

    public synchronized void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        isStarted = false;
        isOnce = false;
    }
}
