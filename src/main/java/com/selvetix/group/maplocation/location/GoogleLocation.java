package com.selvetix.group.maplocation.location;

/**
 * A fix from the platform (GPS / network) location providers, the counterpart of NaviMapLocation
 * for GoogleLocationManager.
 */
public class GoogleLocation extends MapLocation {
}
