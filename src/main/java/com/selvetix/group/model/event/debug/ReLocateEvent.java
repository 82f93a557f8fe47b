package com.selvetix.group.model.event.debug;

/**
 * Posted after the location-settings tips dialog: needReLocate is true when the user went to the
 * settings (and came back), false when they declined.
 */
public class ReLocateEvent {

    public boolean needReLocate;

    public ReLocateEvent(boolean needReLocate) {
        this.needReLocate = needReLocate;
    }
}
