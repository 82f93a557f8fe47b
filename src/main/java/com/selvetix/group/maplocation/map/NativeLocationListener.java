package com.selvetix.group.maplocation.map;

import com.selvetix.group.maplocation.location.LocationInfo;

/**
 * Receives the fixes of maplocation.location's providers.
 */
public interface NativeLocationListener {

    void onLocateSuccess(LocationInfo locationInfo);

    void onLocateFailed(String reason);
}
