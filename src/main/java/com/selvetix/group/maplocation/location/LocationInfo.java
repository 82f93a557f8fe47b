/*
 * Holds one location result as passed to NativeLocationListener, with latitude and longitude kept
 * as strings, an accuracy value and a need_convert flag.
 */
package com.selvetix.group.maplocation.location;

public class LocationInfo {
    private String latitude;
    private String longitude;
    private String need_convert;
    private float accuracy;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * An unset flag reads as "0", while toString shows the raw field, so it prints null in that
     * case.
     */
    public String getNeed_convert() {
        return need_convert == null ? "0" : need_convert;
    }

    public void setNeed_convert(String need_convert) {
        this.need_convert = need_convert;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public String toString() {
        return "LocationInfo{" +
                "latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", need_convert='" + need_convert + '\'' +
                ", accuracy=" + accuracy +
                '}';
    }
}
