/*
 * Headless fragment that opens a system settings screen for the overlay permission or for location
 * services, and reports back through an IPermissionCallBack when that screen returns.
 * requestOpenSetting maps a TYPE_ constant to a launcher, which stores the callback under its
 * request code and then calls startActivityForResult. onActivityResult looks the callback up by
 * that code and checks the setting again itself, so the screen's result code is never used.
 */
package com.selvetix.group.corpfoundation.newpermission

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.SparseArray
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment

class SettingPermissionFragment : Fragment() {
    /**
     * Holds one callback per request code; a second request of the same type replaces the earlier
     * callback.
     */
    private var callbacks = SparseArray<IPermissionCallBack>()

    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun requestAlertWindow(callBack: IPermissionCallBack?) {
        callbacks.put(REQUEST_FLOAT_CODE, callBack)
        val context = context!!
        val uri = Uri.parse("package:" + context.packageName)
        startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri),
                REQUEST_FLOAT_CODE)
    }

    private fun requestOpenGps(callBack: IPermissionCallBack?) {
        callbacks.put(REQUEST_OPEN_GPS_CODE, callBack)
        startActivityForResult(Intent("android.settings.LOCATION_SOURCE_SETTINGS"),
                REQUEST_OPEN_GPS_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the fragment is detached, the result is dropped without calling the callback.
        val context = context ?: return
        val callback = callbacks[requestCode]
        when (requestCode) {
            REQUEST_FLOAT_CODE -> {
                callback?.onPermissionsGranted(PermissionUtil.checkFloatPermission(context), ArrayList())
            }
            REQUEST_OPEN_GPS_CODE -> {
                callback?.onPermissionsGranted(PermissionUtil.isGPSEnabled(context), ArrayList())
            }
        }
    }

    /**
     * An unknown type does nothing, and its callback is never called.
     */
    fun requestOpenSetting(type: Int, callBack: IPermissionCallBack?) {
        when (type) {
            TYPE_OPEN_OVERLAY -> requestAlertWindow(callBack)
            TYPE_OPEN_GPS -> requestOpenGps(callBack)
            else -> {
            }
        }
    }

    companion object {
        const val TYPE_OPEN_OVERLAY = 1
        const val TYPE_OPEN_GPS = 2
        private const val REQUEST_OPEN_GPS_CODE = 102
        private const val REQUEST_FLOAT_CODE = 103
    }
}
