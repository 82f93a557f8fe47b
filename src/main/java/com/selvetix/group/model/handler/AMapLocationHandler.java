/*
 * Answers a web page's location request with one AMap fix, sent back as a JSON string of
 * coordinates and address parts. execute reads the showTips flag and replies Deny when GPS is off.
 * It then denies, requests or accepts the two location permissions, and only when all checks pass
 * does it call startLocation. startLocation either replies from a cached fix under three minutes
 * old or starts the client, whose result arrives in onLocationChanged, which caches it and
 * replies. When the GPS tips dialog is shown the handler listens on EventBus, and reLocate runs
 * execute again if the event asks for it.
 */
package com.selvetix.group.model.handler;

import android.Manifest;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.per.PermissionHelper;
import com.selvetix.group.corpfoundation.per.PermissionResultHolder;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.corpfoundation.utils.SpUtils;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.MessageHandler;
import com.selvetix.group.leoma.ResponseStatusCode;
import com.selvetix.group.leoma.model.Status;
import com.selvetix.group.model.event.debug.ReLocateEvent;
import com.selvetix.group.util.AppUtils;
import com.selvetix.group.util.DialogUtils;
import com.selvetix.group.util.ThreadUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the message handler and as the client's location listener, so an uncached reply is
 * sent from the callback rather than from execute.
 */
public class AMapLocationHandler extends MessageHandler implements AMapLocationListener {
    /**
     * Created on the first uncached request and reused afterwards; its option and listener are set
     * again on every start.
     */
    private AMapLocationClient mClient;

    private void showLocationTipsDialog() {
        DialogUtils.showLocationTipsDialog();
        // Checking first keeps repeated dialogs from registering twice; reLocate removes the
        // registration again.
        if (!EventBus.getDefault().isRegistered(AMapLocationHandler.this))
            EventBus.getDefault().register(AMapLocationHandler.this);
    }


    private void startLocation() {
        long curTime = System.currentTimeMillis();
        // Age of the cached fix in milliseconds; a cache_time later than now gives a negative age,
        // which the next check rejects.
        long cacheTime = curTime - SpUtils.getInstance().decodeLong("cache_time");
        String cacheLocation = SpUtils.getInstance().decodeString("cache_location");

        // Three minutes is 180000 ms: a fix stored at 1,000,000 and read at 1,100,000 has age
        // 100,000 and is returned without touching the client.
        if (cacheTime >= 0 && cacheTime < 3 * 60 * 1000 && !TextUtils.isEmpty(cacheLocation)) {
            finishHandler(ResponseStatusCode.Success, cacheLocation);
        } else {
            //初始化client
            if (mClient == null)
                try {
                    // Privacy consent is reported to the SDK before the client is built; if this
                    // or the constructor throws, the reply is Error and no location starts.
                    AMapLocationClient.updatePrivacyAgree(CorpContextHolder.getContext(), true);
                    AMapLocationClient.updatePrivacyShow(CorpContextHolder.getContext(), true, true);
                    mClient = new AMapLocationClient(CorpContextHolder.getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                    finishHandler(ResponseStatusCode.Error, null);
                    return;
                }
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Only a single fix is requested, and onLocationChanged stops the client after its
            // callback.
            option.setOnceLocation(true);
            option.setOnceLocationLatest(true);
            option.setWifiScan(true);
            // Requests time out after 20000 ms, and setNeedAddress asks for the address parts that
            // onLocationChanged copies into the reply.
            option.setHttpTimeOut(20000);
            option.setNeedAddress(true);
            mClient.setLocationOption(option);
            mClient.setLocationListener(this);
            mClient.startLocation();
        }
    }


    @Override
    public Object execute() throws UnsupportedEncodingException {
        super.execute();


        Log.d("=======tag", "onLocationChanged");

        // showTips may arrive as a bare Boolean or as a showTips field of a JSON object; a failed
        // parse keeps the Boolean read here, while a parsed object without the field yields false.
        boolean showTips = false;
        if (interactionData.getData() instanceof Boolean) {
            showTips = (boolean) interactionData.getData();
        }
        String dataJson = JsonUtils.toJson(interactionData.getData());
        if (!TextUtils.isEmpty(dataJson)) {
            try {
                JSONObject jsonObject = new JSONObject(dataJson);
                showTips = jsonObject.optBoolean("showTips");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // 校验GPS开启状态
        if (!DeviceUtils.isGPSEnabled(CorpContextHolder.getContext()) && showTips) {
            showLocationTipsDialog();
            return finishHandler(ResponseStatusCode.Deny, null);
        } else if (!DeviceUtils.isGPSEnabled(CorpContextHolder.getContext())) {
            return finishHandler(ResponseStatusCode.Deny, null);
        }

        // Each location permission not yet granted is either collected for a request or, when
        // Leoma reports it as already checked, ends the call with Deny.
        List<String> requestPermission = new ArrayList<>();
        //地理位置权限校验
        if (!AppUtils.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Leoma.getInstance().isPermissionChecked(Manifest.permission.ACCESS_FINE_LOCATION)) {
                finishHandler(ResponseStatusCode.Deny, null);
                return null;
            } else
                requestPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);

        }
        if (!AppUtils.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (Leoma.getInstance().isPermissionChecked(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                finishHandler(ResponseStatusCode.Deny, null);
                return null;
            } else
                requestPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }


        // The permission prompt is built on the UI thread from the current activity, so execute
        // returns null at once and the reply comes later.
        if (requestPermission.size() > 0) {
            boolean finalShowTips = showTips;
            ThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    //校验权限状态
                    PermissionHelper permissionHelper = new PermissionHelper((FragmentActivity) CorpEngine.currentActivity(), finalShowTips);
                    // Both permissions are requested together whichever were missing; on grant the
                    // original interaction and web view go back to the Leoma dispatcher, otherwise
                    // the reply is Deny.
                    permissionHelper.request(
                            Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION).subscribe((PermissionResultHolder permissionResultHolder) -> {
                        if (permissionResultHolder.isGrant()) {
                            Leoma.getInstance().LeomaInterActionDispatcher(interactionData, webView);
                        } else
                            finishHandler(ResponseStatusCode.Deny, null);
                    });
                }
            });
            return null;
        }


        // The location result arrives later in onLocationChanged, so this must succeed before
        // starting; if it fails the reply is Error.
        if (!prepareAsyncExecute()) {
            return finishHandler(ResponseStatusCode.Error, null);
        }

        responseData.setStatus(new Status());

        startLocation();

        return null;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        Log.d("=======tag", "onLocationChanged");
        if (null != location) {
            // 验证定位是否成功
            if (location.getErrorCode() == 0) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("latitude", location.getLatitude());
                    result.put("longitude", location.getLongitude());
                    result.put("accuracy", location.getAccuracy());
                    result.put("country", location.getCountry());
                    result.put("province", location.getProvince());
                    result.put("city", location.getCity());
                    result.put("district", location.getDistrict());
                    result.put("street", location.getStreet());
                    result.put("number", location.getStreetNum());
                    result.put("address", location.getAddress());

                    Log.d("=======tag", result.toString());

                    SpUtils.getInstance().encode("cache_location", result.toString());
                    SpUtils.getInstance().encode("cache_time", System.currentTimeMillis());
                    finishHandler(ResponseStatusCode.Success, result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    finishHandler(ResponseStatusCode.Error, null);

                    Log.d("=======tag", e.getMessage());
                }
            } else {
                Log.d("=======tag", "location Error, ErrCode:" + location.getErrorCode() + ", errInfo:" + location.getErrorInfo());
                // A non-zero error code replies Fail, whereas a failure while building the JSON
                // replies Error.
                finishHandler(ResponseStatusCode.Fail, null);
            }
        }
        // A null location sends no reply, but the client is still stopped so it stays idle until
        // the next startLocation.
        mClient.stopLocation();

    }

    /**
     * Runs when a ReLocateEvent is posted; it unregisters first so a later dialog can register
     * again, then reruns the whole execute flow when needReLocate is set.
     */
    @Subscribe
    public void reLocate(ReLocateEvent event) {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (event.needReLocate) {
            try {
                execute();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
