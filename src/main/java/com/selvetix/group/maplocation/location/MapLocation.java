package com.selvetix.group.maplocation.location;

/**
 * Plain holder for a latitude, longitude and timestamp in public fields with matching accessors;
 * toString prints only the two coordinates, leaving out the timestamp.
 */
public class MapLocation {
    public long timestamp;
    public  double latitude;
    public  double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public  void  setLatitude(double latitude){
        this.latitude  = latitude;
    }

    public  void setLongitude(double longitude){
        this.longitude = longitude;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    @Override
    public String toString(){
        return "latitude: "+latitude+"|longitude:"+longitude;
    }
}
