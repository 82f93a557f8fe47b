/*
 * Runs a runtime permission request in its own small activity. start() puts the callback and
 * rationale types in static fields and launches the activity with the permission list as an extra.
 * onCreate builds a localized rationale and hands the request to EasyPermissions. The system
 * result comes back through onRequestPermissionsResult, and EasyPermissions routes it to
 * onPermissionsDenied or to the @AfterPermissionGranted method; either one reports to the callback
 * once and finishes. A separate overlay flow, requestDrawOverLays then onActivityResult, opens the
 * overlay settings screen and shows a toast if overlay access is still off.
 */
package com.selvetix.group.corpfoundation.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.htkjtrip.corpfoundation.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class PermissionActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = PermissionActivity.class.getSimpleName();
    private static final String KEY_EXTRA_PERMISSIONS = "KEY_EXTRA_PERMISSIONS";
    private static final String KEY_EXTRA_ACCOUNT = "KEY_EXTRA_ACCOUNT";
    private static final String KEY_EXTRA_CALL_NUMBER = "KEY_EXTRA_CALL_NUMBER";
    private static final String KEY_EXTRA_DISPLAY_NUMBER = "KEY_EXTRA_DISPLAY_NUMBER";
    private static final String KEY_EXTRA_REQUEST_WINDOW = "KEY_EXTRA_REQUEST_WINDOW";
    public static final String ACTION_PERMISSION_CALLBACK = "ACTION_PERMISSION_CALLBACK";
    public static final String EXTRA_PERMISSION_GRANTED = "EXTRA_PERMISSION_GRANTED";

    private static final int REQUEST_CODE_PERMISSION = 1001;

    /**
     * The caller's callback reaches the activity through this static field rather than the Intent,
     * so it is shared by every instance and replaced on each start().
     */
    private static IPermissionCallBack mCallBack;
    public static final int OVERLAY_PERMISSION_REQ_CODE = 1234;

    /**
     * Set by start() and read in onCreate; it is never cleared, so a later request launched
     * without types still sees the last ones.
     */
    private static Enum[] rationaleTypes;
    private String[] requestPermissions;
    private boolean requestWindowPermission;
    /**
     * The callback this request was started with. mCallBack is cleared after the result only while
     * it still holds this one, so a later start() keeps its callback for its own pending request.
     */
    private IPermissionCallBack startCallBack;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.w(TAG, "requestPermissions end");
        // EasyPermissions calls onPermissionsGranted for the granted subset and
        // onPermissionsDenied for the denied subset. Only when nothing was denied does it run the
        // method annotated with code 1001. On a partial grant, only the denied path reports to the
        // callback.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public static void start(Context context, String[] permissions, Enum[] rationaleType, IPermissionCallBack callBack) {
        Intent intent = new Intent(context, PermissionActivity.class);
        // A new-task flag lets start() be called with a non-Activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_EXTRA_PERMISSIONS, permissions);
        intent.putExtra(KEY_EXTRA_REQUEST_WINDOW, false);
        // Overwrites any callback still waiting from an earlier start().
        mCallBack = callBack;
        rationaleTypes = rationaleType;
        context.startActivity(intent);
    }

    public void requestDrawOverLays() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        intent.setFlags(0);
        startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Other request codes are ignored and do not finish the activity.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (!checkFloatPermission(this)) {
                ArrayList<String> notGrantedPermissions = new ArrayList<>();
                notGrantedPermissions.add(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
                Log.w(TAG, "SYSTEM_ALERT_WINDOW Permission Not Allowed");
                // Only a toast is shown here; no callback receives the overlay result.
                Toast.makeText(CorpContextHolder.getContext(), CorpContextHolder.getContext().getResources().getString(R.string.popup_window_permission_tips), Toast.LENGTH_LONG).show();
            } else {
                Log.w(TAG, "SYSTEM_ALERT_WINDOW Permission Allowed");
            }
            finish();
        }
    }

    public static boolean checkFloatPermission(Context context) {
        // On API 26 and up the app-op mode decides. MODE_IGNORED counts as allowed as well as
        // MODE_ALLOWED, so only other modes such as MODE_ERRORED give false.
        if (Build.VERSION.SDK_INT >= 26) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                return false;
            }
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED;
        }
        return Settings.canDrawOverlays(context);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startCallBack = mCallBack;

        // The window is stretched to full width and sized to its content height.
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        Log.e(TAG, "build version +" + Build.VERSION.SDK_INT);

        requestPermissions = getIntent().getStringArrayExtra(KEY_EXTRA_PERMISSIONS);
        // With no permissions the activity finishes without calling the callback, and mCallBack
        // stays set.
        if (requestPermissions == null || requestPermissions.length < 1) {
            Log.w(TAG, "request permissions can't be null or empty");
            finish();
            return;
        }
        // 请求运行时权限
        Log.w(TAG, "requestPermissions start");
        // Example: types {CAMERA, LOCATION} under language "chs" give "相机和定位"; under any other
        // language they give "CAMERA和LOCATION". That joined text is then formatted into
        // R.string.rationale. With no types the rationale stays an empty string.
        String rationale = "";
        if (rationaleTypes != null && rationaleTypes.length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Enum type:rationaleTypes) {
                if (stringBuilder.length() > 0) stringBuilder.append("和");
                stringBuilder.append(type.toString());
            }
            rationale = stringBuilder.toString();
        }
        if (!rationale.isEmpty()){  //使用string.xml拼接使用格式
           rationale = String.format(getResources().getString(R.string.rationale), rationale);
        }
        // Request code 1001 is what links the result to onPermissionsAllGranted through its
        // annotation.
        EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, REQUEST_CODE_PERMISSION,
                requestPermissions)
                .setRationale(rationale)
                .setNegativeButtonText(getString(R.string.string_refuse))
                .setPositiveButtonText(getString(R.string.string_agree))
                .setTheme(4)
                .build()
        );
    }


    /**
     * Runs when every requested permission was granted, including when EasyPermissions finds them
     * already held at request time.
     */
    @AfterPermissionGranted(REQUEST_CODE_PERMISSION)
    public void onPermissionsAllGranted() {
        Log.w(TAG, "onPermissionsAllGranted");
        // On Xiaomi devices the grant is re-checked through app-ops, and the callback can receive
        // false even though the system reported a grant.
        if (PermissionUtil.isXiaoMiBrand()){
            if(PermissionUtil.doubleCheckPermissionGranted(this, requestPermissions)) {
                if (mCallBack != null){
                    mCallBack.onPermissionsGranted(true,null);
                }
            } else {
                if (mCallBack != null) {
                    mCallBack.onPermissionsGranted(false, null);
                }

            }
        } else {
            if (mCallBack != null){
                mCallBack.onPermissionsGranted(true,null);
            }
        }
        // Clears the shared field only if no newer start() has replaced it since this instance was
        // created.
        if (mCallBack == startCallBack) mCallBack = null;
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.w(TAG, "onPermissionsGranted");

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.w(TAG, "onPermissionsDenied");
        if (mCallBack != null){
            // perms holds just the denied permissions from this request.
            mCallBack.onPermissionsGranted(false, perms);
        }
        if (mCallBack == startCallBack) mCallBack = null;
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped with Config.CURRENT_LANGUAGE before the activity loads any
        // resources, such as the rationale and button strings.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Config.CURRENT_LANGUAGE));
    }
}
