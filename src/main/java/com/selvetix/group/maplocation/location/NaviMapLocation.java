/*
 * MapLocation that keeps the AMap fix it was filled from and copies its coordinates into the
 * inherited fields.
 */
package com.selvetix.group.maplocation.location;

import com.amap.api.location.AMapLocation;

public class NaviMapLocation extends MapLocation {
    private AMapLocation aMapLocation;

    public void setLocation(AMapLocation location) {
        aMapLocation = location;
        // A null fix is stored, but the previous coordinates and timestamp are left in place.
        if (aMapLocation != null) {
            super.setLatitude(aMapLocation.getLatitude());
            super.setLongitude(aMapLocation.getLongitude());
            // The timestamp is the time this setter runs, not a time taken from the fix.
            super.setTimestamp(System.currentTimeMillis());
        }
    }

    public AMapLocation getaMapLocation(){
        return  aMapLocation;
    }

}
