/*
 * Draws a route on an AMap map and tracks what it draws: polylines and markers added through
 * addPolyline and addMarker go into lists, while the start and end markers are held separately.
 * aMap, startPoint and endPoint must be assigned before addStartEndMarkers, getBounds or
 * zoomToSpan run. getBounds spans both endpoints and every tracked polyline point, and zoomToSpan
 * moves the camera to those bounds. removeFromMap takes every tracked object off the map and
 * recycles any held bitmaps.
 */
package com.selvetix.group.maplocation.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.selvetix.htkjtrip.maplocation.R;

import java.util.ArrayList;
import java.util.List;

public class AMapRouteOverlay {
    private Context mContext;

    public AMapRouteOverlay(Context context) {
        mContext = context;
    }

    protected AMap aMap;
    protected LatLng startPoint;
    protected LatLng endPoint;

    /**
     * These lists let removeFromMap, getBounds and setNodeIconVisibility reach everything drawn;
     * the start and end markers are not in them.
     */
    protected List<Marker> markers = new ArrayList<Marker>();
    protected List<Polyline> polylines = new ArrayList<Polyline>();

    private Bitmap startBit = null;
    private Bitmap endBit = null;
    private Bitmap busBit = null;
    private Bitmap walkBit = null;
    private Bitmap driveBit = null;
    protected boolean nodeIconVisible = true;
    protected boolean routeVisible = true;

    protected Marker startMarker;
    protected Marker endMarker;

    /**
     * 添加一条polyline.
     */
    protected void addPolyline(PolylineOptions options) {
        // Null options are skipped, and a polyline is tracked only when the map actually returns
        // one.
        if (options == null) {
            return;
        }
        Polyline polyline = aMap.addPolyline(options);
        if (polyline != null) {
            polylines.add(polyline);
        }
    }

    /**
     * 添加一个maker.
     */
    protected void addMarker(MarkerOptions options) {
        // Same rule as addPolyline: only a marker the map returns is tracked, so later loops never
        // meet null.
        if (options == null) {
            return;
        }
        Marker marker = aMap.addMarker(options);
        if (marker != null) {
            markers.add(marker);
        }
    }

    /**
     * Starts from the two endpoints so the bounds are valid even with no polylines; it throws if
     * either endpoint is null.
     */
    protected LatLngBounds getBounds() {
        LatLngBounds.Builder b = LatLngBounds.builder();
        b.include(new LatLng(startPoint.latitude, startPoint.longitude));
        b.include(new LatLng(endPoint.latitude, endPoint.longitude));
        for (Polyline polyline : polylines) {
            List<LatLng> points = polyline.getPoints();
            for (LatLng point : points) {
                b.include(point);
            }
        }
        return b.build();
    }

    protected float getRouteWidth() {
        return 18f;
    }

    //获取行进走的路线颜色
    protected int getRouteColor() {
        return Color.parseColor("#4cb134");
    }

    /**
     * Adds these markers directly to the map rather than through addMarker, so they stay out of
     * the markers list and must be removed separately.
     */
    protected void addStartEndMarkers() {
        startMarker = aMap.addMarker(new MarkerOptions()

                .position(startPoint)
                .icon(getStartIcon()).title("起点"));

        endMarker = aMap.addMarker(new MarkerOptions()

                .position(endPoint)
                .icon(getEndIcon()).title("终点"));
    }

    protected BitmapDescriptor getStartIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.oncall_icon_start);
    }

    protected BitmapDescriptor getEndIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.oncall_icon_end);
    }

    protected BitmapDescriptor getCarIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.oncall_icon_car);
    }

    /**
     * Removes the start and end markers first because the lists do not hold them, then every
     * tracked marker and polyline, and finally recycles the bitmaps.
     */
    public void removeFromMap() {
        if (startMarker != null) {
            startMarker.remove();
        }
        if (endMarker != null) {
            endMarker.remove();
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        for (Polyline line : polylines) {
            line.remove();
        }
        destroyBit();
    }


    /**
     * Does nothing without a start point or a map. Any failure while building the bounds, such as
     * a null endPoint, is caught and printed, leaving the camera unchanged; 50 is the padding in
     * pixels around the bounds.
     */
    public void zoomToSpan() {
        if (startPoint != null) {
            if (aMap == null) {
                return;
            }
            try {
                LatLngBounds bounds = getBounds();
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置节点图标的可见性。
     */
    public void setNodeIconVisibility(boolean visible) {
        // Stores the flag and applies it only to the tracked markers, so the start and end markers
        // keep their visibility.
        try {
            nodeIconVisible = visible;
            if (markers != null && markers.size() > 0) {
                for (int i = 0; i < markers.size(); i++) {
                    markers.get(i).setVisible(visible);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets each bitmap to null after recycling it, so a repeated call skips it instead of
     * recycling it twice.
     */
    private void destroyBit() {
        if (startBit != null) {
            startBit.recycle();
            startBit = null;
        }
        if (endBit != null) {
            endBit.recycle();
            endBit = null;
        }
        if (busBit != null) {
            busBit.recycle();
            busBit = null;
        }
        if (walkBit != null) {
            walkBit.recycle();
            walkBit = null;
        }
        if (driveBit != null) {
            driveBit.recycle();
            driveBit = null;
        }
    }

}
