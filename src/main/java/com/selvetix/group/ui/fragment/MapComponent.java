/*
 * Shows a target location on an AMap 2D map inside a LocationActivity host and, when the device is
 * within a distance threshold of the target, draws driving routes to it. onCreate builds the
 * markers and reads the target and mode from a JSON "GPSInfo" argument. It may convert the
 * coordinates through HttpApis first, then dispatches to either a single-position view or a route
 * flow. The route flow starts the location client, and each fix either falls back to the position
 * view or starts an asynchronous drive search whose result draws polylines. Markers, polylines and
 * tile overlays are tracked in a shared MapObject so the failure and timeout paths can clear them,
 * while the host's loading view is shown and hidden around each step.
 */
package com.selvetix.group.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapException;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.NaviPara;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.maps2d.model.TileOverlay;
import com.amap.api.maps2d.model.TileOverlayOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.model.dto.GoogleTileProvider;
import com.selvetix.group.model.http.HttpApis;
import com.selvetix.group.model.protocol.OnLoadingViewListener;
import com.selvetix.group.model.protocol.onLocationOperationListener;
import com.selvetix.group.ui.activity.LocationActivity;
import com.selvetix.group.ui.widget.CTLoadingView;
import com.selvetix.group.util.AppUtils;
import com.selvetix.htkjtrip.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own listener for location fixes, route search results, loading-view timeouts and the
 * host's navigation and zoom buttons.
 */
@TargetApi(11)
public class MapComponent extends MapFragment implements
        AMapLocationListener, RouteSearch.OnRouteSearchListener,
        OnLoadingViewListener, onLocationOperationListener {

    /**
     * targetPosition is rebuilt from targLat/targLng after parsing or conversion, and overwritten
     * with the route's end point when a drive route arrives.
     */
    private LatLng currentPosition, targetPosition;
    private Marker targMarker, currentMarker;
    private UiSettings mUiSettings;
    private AMap map;
    private Bundle mBundle;
    private JsonParser parser;
    /**
     * Initial camera box covering latitudes 3.8 to 53.5 and longitudes 73.5 to 135; onCreate fits
     * the camera to it before any target is shown.
     */
    private LatLngBounds CNBounds;
    private static String AMAP_PACKAGE = "com.autonavi.minimap";
    private RouteSearch routeSearch;
    private AMapLocationClient mClient;
    private JsonObject gpsInfo;
    /**
     * Registry of everything added to the map, so failure paths can remove markers and polylines
     * in one call.
     */
    private MapObject mapObjects;
    private CTLoadingView loadingView;

    private static String MAP_TYPE_ROUTE = "route";
    private static String MAP_TYPE_POSITION = "viewMap";

    private Activity mActivity;
    private String description, barTitle, type;
    private int language;
    private float targLat, targLng;
    private double currentLat, currentLng;
    /**
     * Strategy code passed unchanged to every DriveRouteQuery.
     */
    private int drivingMode = 5;
    // gps以外的数据源，比如google等；默认为0；
    private int source;
    // aboard True；本地 False；默认为false
    private boolean useGoogle;
    /**
     * Holds the same polylines as mapObjects, cleared together with them on each new drive result.
     */
    private ArrayList<Polyline> drivePolylines;


    public MapComponent() throws AMapException {
        // Default target, used when the "GPSInfo" argument has no latitude or longitude.
        targLat = (float) 39.929985;
        targLng = (float) 116.395645;
        useGoogle = false;
        drivePolylines = new ArrayList<Polyline>();
        CNBounds = new LatLngBounds(new LatLng(3.8, 73.5), new LatLng(53.5,
                135));
    }

    public static MapComponent newInstance() {
        return newInstance(new AMapOptions());
    }

    public static MapComponent newInstance(AMapOptions aMapOptions) {
        MapComponent mapFragment = null;
        try {
            mapFragment = new MapComponent();
        } catch (AMapException e) {
            e.printStackTrace();
        }
        // The AMapOptions are stored under "MapOptions" in the fragment arguments.
        Bundle bundle = new Bundle();
        bundle.putParcelable("MapOptions", aMapOptions);
        mapFragment.setArguments(bundle);
        return mapFragment;
    }

    private void changeCamera(CameraUpdate update) {
        map.moveCamera(update);
    }

    private void convertGoogleToAMap() {
        // Asks the server to convert the Google-sourced target into AMap coordinates, and always
        // continues to disPatchGenerateTask, with converted or original values.
        HttpApis.convertGoogleToAMap(targLat, targLng, new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                disPatchGenerateTask();
                CorpLog.i("failed", "convertF");
            }

            @Override
            public void onSuccess(Response<String> response) {
                // Only a 200 response is parsed; any missing field or malformed list is routed to
                // onError, which dispatches with the unconverted target.
                int status = response.code();
                String results = response.body();
                if (status == 200) {
                    if (results == null) {
                        onError(response);
                        return;
                    }
                    JsonObject resultJson = parser.parse(results)
                            .getAsJsonObject();
                    if (!resultJson.has("locations")) {
                        onError(response);
                        return;
                    }

                    String[] locStrs = resultJson.get("locations").getAsString()
                            .split(";");
                    if (locStrs == null || locStrs.length == 0) {
                        onError(response);
                        return;
                    }

                    // Each entry is "lng,lat", so index 1 is latitude: for "116.1,39.9;..." only
                    // the first entry is used, giving targLat 39.9 and targLng 116.1.
                    String[] latlng = locStrs[0].split(",");
                    if (latlng == null || latlng.length < 2) {
                        onError(response);
                        return;
                    }

                    targLat = Float.parseFloat(latlng[1]);
                    targLng = Float.parseFloat(latlng[0]);
                    targetPosition = new LatLng(targLat, targLng);
                    disPatchGenerateTask();
                }
            }
        });
    }

    private void disPatchGenerateTask() {
        // The loading view is raised before the type check, with a maximum duration of 30000; an
        // empty or unknown type returns without either generator hiding it.
        updateLoadingView(true, 30000);
        if (type == null || type.length() <= 0)
            return;
        if (type.equals(MAP_TYPE_ROUTE)) {
            generateRouteView();
        } else if (type.equals(MAP_TYPE_POSITION)) {
            generatePositionView();
        }
    }

    /**
     * Must run after init, since it uses parser, mBundle and map. Absent keys keep the defaults
     * from the constructor and field initialisers.
     */
    private void generateGPSInfo() {
        if (mBundle == null)
            return;
        String gpsInfoStr = mBundle.getString("GPSInfo");
        if (gpsInfoStr != null && gpsInfoStr.length() > 0) {
            gpsInfo = parser.parse(gpsInfoStr).getAsJsonObject();
            if (gpsInfo.has("latitude"))
                targLat = gpsInfo.get("latitude").getAsFloat();
            if (gpsInfo.has("longitude"))
                targLng = gpsInfo.get("longitude").getAsFloat();
            if (gpsInfo.has("type"))
                type = gpsInfo.get("type").getAsString();
            if (gpsInfo.has("locDescription"))
                description = gpsInfo.get("locDescription").getAsString();
            if (gpsInfo.has("source"))
                source = gpsInfo.get("source").getAsInt();
            if (gpsInfo.has("title"))
                barTitle = gpsInfo.get("title").getAsString();
            if (gpsInfo.has("language"))
                language = gpsInfo.get("language").getAsInt();
            if (gpsInfo.has("aboardLoc"))
                useGoogle = gpsInfo.get("aboardLoc").getAsBoolean();
        }
        // Built even when no argument is present, so every later step has a non-null target.
        targetPosition = new LatLng(targLat, targLng);
        // For aboardLoc true, a Google tile layer is added and routing is disabled by forcing the
        // position view.
        if (useGoogle) {
            useGoogleTile();
            type = MAP_TYPE_POSITION;
        }
        // Language 0 selects Chinese and 1 English; any other value leaves the map's language
        // unchanged.
        switch (language) {
            case 0:
                map.setMapLanguage("zh_cn");
                break;
            case 1:
                map.setMapLanguage("en");
                break;
        }
    }

    private void generatePositionView() {
        // Posted to a Handler rather than run inline, so the marker and camera update happen after
        // the current call stack, including the callbacks that reach here.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                targMarker.setPosition(targetPosition);
                targMarker.setSnippet(description);
                targMarker.showInfoWindow();
                // Centres on the target at zoom 18, tilt 30 and bearing 0, then hides the loading
                // view.
                changeCamera(CameraUpdateFactory
                        .newCameraPosition(new CameraPosition(targetPosition,
                                18, 30, 0)));
                updateLoadingView(false, 0);
            }

        });
    }

    private void generateRouteView() {
        try {
            // If RouteSearch cannot be created, nothing starts and the loading view stays up.
            routeSearch = new RouteSearch(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        routeSearch.setRouteSearchListener(this);
        // The route search itself is started only from onLocationChanged, once a current position
        // exists.
        startLocation();
    }

    private void init() {
        parser = new JsonParser();
        mapObjects = new MapObject();
        mBundle = this.getArguments();
        map = this.getMap();
        mUiSettings = map.getUiSettings();
        // Disables the zoom buttons; zooming is offered through mapZoomIn and mapZoomout instead.
        mUiSettings.setLogoPosition(2);
        mUiSettings.setZoomControlsEnabled(false);
        // Anchored at bottom-centre so the pin tip sits on the target; the current-position marker
        // below is anchored at its centre.
        targMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 1.0f));
        targMarker.setIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.location_position_2));
        targMarker.setDraggable(false);
        currentMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f));
        currentMarker.setIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.location_current_2));
        targMarker.setDraggable(false);
        // Both markers are registered so clearMarkers removes them together.
        mapObjects.addMarker(currentMarker);
        mapObjects.addMarker(targMarker);
    }

    private void initListener() {
        map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Clicks on any other marker are ignored; tapping the target toggles its info
                // window, and returning false leaves the event unconsumed.
                if (!marker.getId().equals(targMarker.getId()))
                    return false;
                if (targMarker.isInfoWindowShown())
                    targMarker.hideInfoWindow();
                else
                    targMarker.showInfoWindow();
                return false;
            }

        });
        map.setOnMapClickListener(new AMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
            }
        });
    }

    private void startLocation() {
        // The client is created lazily and reused; a failed construction abandons location
        // entirely.
        if (mClient == null)
            try {
                mClient = new AMapLocationClient(CorpContextHolder.getContext());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        // A second call while updates are running does nothing, so repeated route dispatches do
        // not restart the client.
        if (mClient.isStarted())
            return;
        AMapLocationClientOption aOption = new AMapLocationClientOption();
        // High-accuracy mode with an interval of 1000 and Wi-Fi scanning; each fix is delivered to
        // onLocationChanged.
        aOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        aOption.setInterval(1000);
        aOption.setWifiScan(true);
        mClient.setLocationOption(aOption);
        mClient.setLocationListener(this);
        mClient.startLocation();
    }

    private void updateLoadingView(boolean isShowLoading, int maxDuration) {
        // Re-fetched if null; the host must be a LocationActivity or the cast fails.
        if (loadingView == null)
            loadingView = ((LocationActivity) mActivity).getLoadingview();
        // Registers this fragment for onTimeOut only once, without replacing a listener set
        // elsewhere.
        if (loadingView.getListener() == null)
            loadingView.setListener(this);
        loadingView.updateLoading(isShowLoading, true, maxDuration);
    }

    private void useGoogleTile() {
        String fileUrl = mActivity.getFilesDir().getAbsolutePath();
        // Tiles are cached under the app's files directory in CTCache/GoogleMapCache, which is
        // created on first use.
        File cacheDir = new File(fileUrl + "/CTCache/GoogleMapCache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        GoogleTileProvider googleTileProvider = new GoogleTileProvider(256,
                256, language);
        // 256x256 tiles in the chosen language, with a disk cache of 20 * 1024 * 1024 = 20,971,520
        // bytes.
        TileOverlayOptions options = new TileOverlayOptions()
                .tileProvider(googleTileProvider)
                .diskCacheDir(cacheDir.getAbsolutePath())
                .diskCacheEnabled(true).diskCacheSize(20 * 1024 * 1024);
        TileOverlay overlay = map.addTileOverlay(options);
        mapObjects.addTileOverlay(overlay);
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
        // The loading view is captured before onCreate, because onCreate may raise it straight
        // away.
        loadingView = ((LocationActivity) mActivity).getLoadingview();
        super.onAttach(activity);
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int rCode) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: init creates the parser, markers and map that generateGPSInfo needs, and
        // the GPS info decides type and source before dispatching.
        init();
        initListener();
        generateGPSInfo();
        changeCamera(CameraUpdateFactory.newLatLngBounds(CNBounds, 0));
        // Source 2 means the target needs conversion first; the conversion callback performs the
        // dispatch itself.
        if (source == 2)
            convertGoogleToAMap();
        else
            disPatchGenerateTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping and nulling the client lets a later startLocation build a fresh one.
        if (mClient != null) {
            mClient.stopLocation();
            mClient.onDestroy();
            mClient = null;
        }
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int rCode) {
        // Only result code 1000 with at least one path draws anything; in every case the loading
        // view is hidden afterwards.
        if (rCode == 1000) {
            if (driveRouteResult != null && driveRouteResult.getPaths() != null) {
                if (driveRouteResult.getPaths().size() > 0) {
                    ArrayList<DrivePath> drivePaths = (ArrayList<DrivePath>) driveRouteResult
                            .getPaths();
                    // Previous routes are removed first, so repeated location fixes never stack
                    // polylines.
                    mapObjects.clearPolylines();
                    drivePolylines.clear();
                    for (int i = 0; i < drivePaths.size(); i++) {
                        Polyline polyline = map
                                .addPolyline(generateDrivePolyline(drivePaths.get(i),
                                        i, driveRouteResult.getStartPos(),
                                        driveRouteResult.getTargetPos()));
                        mapObjects.addPolyline(polyline);
                        drivePolylines.add(polyline);
                    }
                }
            }
        }
        updateLoadingView(false, 0);
    }

    public PolylineOptions generateDrivePolyline(DrivePath drivePath,
                                                 int pathIndex, LatLonPoint startPoint, LatLonPoint targetPoint) {
        // Joins the points of every step in order into one 15-wide geodesic line.
        PolylineOptions polylineOptions = new PolylineOptions().width(15)
                .geodesic(true);
        ArrayList<DriveStep> tempSteps = (ArrayList<DriveStep>) drivePath
                .getSteps();
        for (int j = 0; j < tempSteps.size(); j++) {
            ArrayList<LatLonPoint> tempPoints = (ArrayList<LatLonPoint>) tempSteps
                    .get(j).getPolyline();
            for (int k = 0; k < tempPoints.size(); k++) {
                LatLonPoint point = tempPoints.get(k);
                polylineOptions
                        .add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
        }
        // The first path gets the main route colour and also moves the markers to the search's
        // start and end and fits the camera; alternatives only get the lighter colour.
        if (pathIndex == 0) {
            polylineOptions.color(getResources().getColor(R.color.gps_route_color));
            currentPosition = new LatLng(startPoint.getLatitude(),
                    startPoint.getLongitude());
            targetPosition = new LatLng(targetPoint.getLatitude(),
                    targetPoint.getLongitude());
            targMarker.setPosition(targetPosition);
            targMarker.setTitle(description);
            currentMarker.setPosition(currentPosition);
            // Fits both ends with padding 20, then mapZoomIn shifts the zoom by -0.5 for extra
            // margin.
            changeCamera(CameraUpdateFactory.newLatLngBounds(
                    generateLatLngBounds(currentPosition, targetPosition), 20));
            mapZoomIn();
        } else {
            polylineOptions.color(getResources().getColor(R.color.half_gps_route_color));
        }
        return polylineOptions;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // A failed or missing fix clears the markers and polylines and falls back to the plain
        // position view.
        if (location == null || location.getErrorCode() != 0) {
            updateLoadingView(false, 0);
            mapObjects.clearMarkers(false);
            mapObjects.clearPolylines();
            generatePositionView();
            return;
        }
        currentLat = location.getLatitude();
        currentLng = location.getLongitude();
        currentPosition = new LatLng(currentLat, currentLng);
        // A target farther than 150 units from the current position shows only its location. Each
        // fix within range starts a new drive search, because the client keeps reporting at its
        // interval.
        double distance = AppUtils
                .straightLineDistanceBetweenTwoPosition(currentPosition,
                        targetPosition);
        if (distance > 150) {
            generatePositionView();
            return;
        }
        searchRouteResult(new LatLonPoint(currentPosition.latitude,
                currentPosition.longitude), new LatLonPoint(
                targetPosition.latitude, targetPosition.longitude));
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int rCode) {

    }

    @Override
    public void onTimeOut() {
        // Called when the loading view's maximum duration runs out; it stops location updates and
        // falls back to the position view.
        updateLoadingView(false, 0);
        if (mClient != null)
            mClient.stopLocation();
        mapObjects.clearMarkers(false);
        mapObjects.clearPolylines();
        generatePositionView();
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int rCode) {
    }

    public void searchRouteResult(LatLonPoint startPoint,
                                  final LatLonPoint endPoint) {
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
        // Drives with drivingMode, no waypoints, no avoided areas and an empty avoided road; the
        // result arrives asynchronously in onDriveRouteSearched.
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
                fromAndTo, drivingMode, null, null, "");
        routeSearch.calculateDriveRouteAsyn(query);
    }
    @Override
    public void mapNavi() {
        // Hands off to the external AMap app for navigation to targetPosition when it is
        // installed; otherwise shows a short toast.
        if (AppUtils.isInstalled(AMAP_PACKAGE)) {
            NaviPara naviPara = new NaviPara();
            naviPara.setNaviStyle(1);
            naviPara.setTargetPoint(targetPosition);
            try {
                AMapUtils.openAMapNavi(naviPara, mActivity);
            } catch (AMapException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mActivity, "请先安装高德地图APP。", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void mapZoomIn() {
        // Shifts the zoom down by half a level; mapZoomout shifts it up by the same amount.
        map.moveCamera(CameraUpdateFactory.zoomBy(-0.5f));
    }

    @Override
    public void mapZoomout() {
        map.moveCamera(CameraUpdateFactory.zoomBy(0.5f));
    }

    /**
     * Orders the two points so the first LatLngBounds corner holds the smaller latitude and
     * longitude and the second the larger ones.
     */
    public LatLngBounds generateLatLngBounds(LatLng from, LatLng to) {
        LatLng leftUp;
        LatLng rightDown;
        if (from.latitude > to.latitude) {
            if (from.longitude > to.longitude) {
                // Example: from (40, 117) and to (39, 116) give leftUp (39, 116) and rightDown
                // (40, 117).
                leftUp = to.clone();
                rightDown = from.clone();
            } else {
                leftUp = new LatLng(to.latitude, from.longitude);
                rightDown = new LatLng(from.latitude, to.longitude);
            }
        } else if (from.longitude > to.longitude) {
            leftUp = new LatLng(from.latitude, to.longitude);
            rightDown = new LatLng(to.latitude, from.longitude);
        } else {
            leftUp = from.clone();
            rightDown = to.clone();
        }
        LatLngBounds bounds = null;
        try {
            bounds = new LatLngBounds(leftUp, rightDown);
        } catch (AMapException e) {
            e.printStackTrace();
        }
        // Null is returned if the bounds cannot be built.
        return bounds;
    }
}
