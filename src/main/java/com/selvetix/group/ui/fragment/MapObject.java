/*
 * Records the markers, polylines and tile overlays placed on a map, so they can be removed in
 * groups. Each clear method removes every tracked item from the map and then empties its list, so
 * a second call finds nothing left to remove.
 */
package com.selvetix.group.ui.fragment;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.TileOverlay;

import java.util.ArrayList;

class MapObject {
    private ArrayList<Marker> markers;
    private ArrayList<TileOverlay> tileOverlays;
    private ArrayList<Polyline> polylines;
    public MapObject() {
        markers = new ArrayList<Marker>();
        tileOverlays = new ArrayList<TileOverlay>();
        polylines = new ArrayList<Polyline>();
    }
    public void addMarker(Marker marker) {
        markers.add(marker);
    }
    public void addPolyline(Polyline polyline) {
        polylines.add(polyline);
    }
    public void addTileOverlay(TileOverlay tileOverlay) {
        tileOverlays.add(tileOverlay);
    }
    public void clearAll(boolean isDestroy) {
        clearMarkers(isDestroy);
        clearTileOverlays();
        clearPolylines();
    }

    /**
     * remove takes each marker off the map; with isDestroy it is also destroyed, so it cannot be
     * shown again.
     */
    public void clearMarkers(boolean isDestroy) {
        if (markers == null)
            return;
        for (Marker marker : markers) {
            marker.remove();
            if (isDestroy)
                marker.destroy();
        }
        // Emptied after removal so later clears and adds start from nothing.
        markers.clear();
    }

    public void clearPolylines() {
        if (polylines == null)
            return;
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        polylines.clear();
    }

    public void clearTileOverlays() {
        if (tileOverlays == null)
            return;
        for (TileOverlay tileOverlay : tileOverlays) {
            tileOverlay.remove();
        }
        tileOverlays.clear();
    }
}
