package com.selvetix.group.host;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Host part: AMap's location client gets its fix from AMap's location service and the device's
 * radios, neither of which exists here. This shadow plays them with what the (Robolectric) device
 * knows: the newest last-known location of android's LocationManager (GPS, network or fused, as a
 * test or the start command set it with ShadowLocationManager), reverse-geocoded through
 * android's Geocoder when the option asks for an address. With no location, or without a location
 * permission, the listener gets an AMapLocation carrying AMap's error code. Continuous mode also
 * forwards the LocationManager's later updates. Answers arrive on the client's looper, as AMap's do.
 */
@Implements(AMapLocationClient.class)
public class ShadowAMapLocationClient {

    private static boolean privacyShown;
    private static boolean privacyAgreed;

    private Context context;
    private Handler handler;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;
    private AMapLocation last;
    private final List<LocationListener> updates = new ArrayList<>();

    @Resetter
    public static void reset() {
        privacyShown = false;
        privacyAgreed = false;
    }

    @Implementation
    protected static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    @Implementation
    protected static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    @Implementation
    protected void __constructor__(Context context) throws Exception {
        init(Looper.getMainLooper(), context);
    }

    @Implementation
    protected void __constructor__(Context context, Intent intent) throws Exception {
        init(Looper.getMainLooper(), context);
    }

    @Implementation
    protected void __constructor__(Looper looper, Context context) throws Exception {
        init(looper == null ? Looper.getMainLooper() : looper, context);
    }

    private void init(Looper looper, Context context) throws Exception {
        // AMap's SDK refuses to build a client before the user has seen and agreed to the privacy policy.
        if (!privacyShown || !privacyAgreed) {
            throw new Exception("AMap location: privacy policy not shown and agreed (updatePrivacyShow/updatePrivacyAgree)");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        this.context = context.getApplicationContext();
        this.handler = new Handler(looper);
    }

    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
        this.option = option == null ? new AMapLocationClientOption() : option;
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        this.listener = listener;
    }

    @Implementation
    protected void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @Implementation
    protected boolean isStarted() {
        return started;
    }

    @Implementation
    protected AMapLocation getLastKnownLocation() {
        return last;
    }

    @Implementation
    protected void startLocation() {
        if (started) {
            return;
        }
        started = true;
        handler.post(() -> {
            if (!started) {
                return;
            }
            deliver(fix());
            if (option.isOnceLocation()) {
                started = false;
            } else {
                follow();
            }
        });
    }

    @Implementation
    protected void stopLocation() {
        started = false;
        LocationManager manager = locationManager();
        for (LocationListener update : updates) {
            manager.removeUpdates(update);
        }
        updates.clear();
    }

    @Implementation
    protected void onDestroy() {
        stopLocation();
        listener = null;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The newest location the device's providers hold, as an AMap answer (or AMap's error). */
    private AMapLocation fix() {
        if (!permitted()) {
            return error(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission");
        }
        LocationManager manager = locationManager();
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null) {
            return error(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "the device has no location fix");
        }
        return toAMap(newest);
    }

    private AMapLocation toAMap(Location location) {
        AMapLocation result = new AMapLocation(location);
        result.setErrorCode(0);
        result.setErrorInfo("success");
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    result.setCountry(nonNull(a.getCountryName()));
                    result.setProvince(nonNull(a.getAdminArea()));
                    result.setCity(nonNull(a.getLocality()));
                    result.setDistrict(nonNull(a.getSubLocality()));
                    result.setStreet(nonNull(a.getThoroughfare()));
                    result.setNumber(nonNull(a.getSubThoroughfare()));
                    result.setAddress(a.getMaxAddressLineIndex() >= 0 ? nonNull(a.getAddressLine(0)) : "");
                }
            } catch (Exception ignored) {
                // No address: the fix is still answered, as AMap does when its reverse geocoding fails.
            }
        }
        return result;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static AMapLocation error(int code, String info) {
        AMapLocation result = new AMapLocation("");
        result.setErrorCode(code);
        result.setErrorInfo(info);
        return result;
    }

    /** Continuous mode: each later update of an enabled provider is answered too. */
    private void follow() {
        if (!permitted()) {
            return;
        }
        LocationManager manager = locationManager();
        long interval = Math.max(option.getInterval(), 0);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.isProviderEnabled(provider)) {
                continue;
            }
            LocationListener update = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (started) {
                        deliver(toAMap(location));
                    }
                }

                @Override
                public void onStatusChanged(String p, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String p) {
                }

                @Override
                public void onProviderDisabled(String p) {
                }
            };
            updates.add(update);
            manager.requestLocationUpdates(provider, interval, 0f, update, handler.getLooper());
        }
    }

    private void deliver(AMapLocation location) {
        if (location.getErrorCode() == 0) {
            last = location;
        }
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
