/*
 * Works out which runtime permissions a bitmask stands for, reports which of them are granted, and
 * runs the request flow for the missing ones. A request enters through one of the
 * requestPermissions overloads and is moved to the main looper if needed. startRequest then splits
 * the mapped permissions into granted and ungranted, and only the ungranted ones go to a headless
 * PermissionFragment; its answer is merged back before the caller's IPermissionCallBack fires.
 * Overlay permission takes a separate path: a confirm dialog, then a headless
 * SettingPermissionFragment that opens the system screen. Both fragments are found by fixed tags
 * on the activity's fragment manager, so repeated requests reuse the tagged instance.
 */
package com.selvetix.group.corpfoundation.newpermission

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.selvetix.group.corpfoundation.base.ActivityStack
import com.selvetix.group.corpfoundation.base.CorpContextHolder
import com.selvetix.group.corpfoundation.ui.IOSConfirm
import com.selvetix.group.util.ThreadUtils
import com.selvetix.htkjtrip.corpfoundation.R

class PermissionUtilNew {

    companion object {
        private val TAG = PermissionUtilNew::class.java.canonicalName

        @JvmStatic
        fun checkFloatPermission(context: Context): Boolean {
            // From API 27 the overlay check uses Settings.canDrawOverlays. Older releases ask
            // AppOpsManager about the system alert window op for this uid and package, and a
            // missing service counts as not allowed.
            if (Build.VERSION.SDK_INT >= 27) {
                return Settings.canDrawOverlays(context)
            }
            val appOpsMgr = context.getSystemService(Context.APP_OPS_SERVICE) ?: return false
            val mode = (appOpsMgr as AppOpsManager)
                    .checkOpNoThrow("android:system_alert_window", Process.myUid(), context.packageName)
            // Only MODE_ALLOWED counts as granted; any other mode gives false.
            return mode == AppOpsManager.MODE_ALLOWED
        }

        /**
         * True only when every permission the bitmask maps to is granted; a mask that maps to
         * nothing gives an empty list and therefore true.
         */
        @JvmStatic
        fun checkPermission(permissionType: Int): Boolean {
            val permissions = getPermissionsByType(permissionType)
            return checkPermissionsInner(permissions).isEmpty()
        }

        /**
         * Returns the given permissions that are already granted.
         */
        @JvmStatic
        fun checkPermissions(context: Context, permissions: List<String>?): List<String> {
            val grantedPermissions = mutableListOf<String>()
            // Null and empty input both give an empty list rather than null.
            if (permissions.isNullOrEmpty()) return grantedPermissions
            permissions.forEach { permission ->
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permission)
                }
            }
            return grantedPermissions
        }

        /**
         * Returns the given permissions that are not yet granted.
         */
        fun checkPermissionsInner(permissions: List<String>): List<String> {
            // Checks against the application context from CorpContextHolder, so no activity is
            // needed; the result keeps the input order.
            if (permissions.isEmpty()) return mutableListOf()
            val list = mutableListOf<String>()
            permissions.forEach {
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(CorpContextHolder.getApplication(),
                                it)) {
                    list.add(it)
                }
            }
            return list
        }

        fun getPermissionsByType(permissionType: Int): MutableList<String> {
            val list = mutableListOf<String>()
            PermissionConstants.permissionTable.forEach {
                // Parses as (permissionType and key) == key, so an entry is taken only when all
                // bits of its key are set in the mask. For example, mask 0b101 takes key 0b100
                // (0b101 and 0b100 = 0b100) but not key 0b010 (which gives 0).
                if (permissionType and it.key == it.key) {
                    list.add(it.value)
                }
            }
            return list
        }

        @JvmStatic
        fun isGPSEnabled(context: Context): Boolean {
            // Either the GPS or the network provider counts as enabled; any exception from the
            // service lookup or cast is reported as disabled.
            return try {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (e: Exception) {
                false
            }
        }

        @JvmStatic
        fun requestOverlayWindowPermission(callBack: IPermissionCallBack?, tip: String? = null) {
            // Uses the activity on top of ActivityStack; if there is none, or it is finishing, the
            // method returns without calling the callback.
            val activity = ActivityStack.Instance().curr()
            if (activity == null || activity.isFinishing) {
                return
            }
            val granted = Settings.canDrawOverlays(activity)
            if (granted) {
                callBack?.onPermissionsGranted(true, ArrayList<String>())
            } else {
                // A null or empty tip falls back to the default string resource. Only a
                // FragmentActivity can host SettingPermissionFragment, so the positive button
                // reports false at once for other activities; for a FragmentActivity the answer
                // comes later, from the settings screen's result.
                val dialog = IOSConfirm.Builder(activity)
                        .setMessage(if (tip.isNullOrEmpty()) activity.resources.getString(R.string.popup_window_permission_tips) else tip)
                        .setPositiveButton(activity.resources.getString(R.string.go_to_grant_permission),
                                DialogInterface.OnClickListener { dialogInterface, i ->
                                    if (activity is FragmentActivity) startPermissionSetting(activity, SettingPermissionFragment.TYPE_OPEN_OVERLAY, callBack)
                                    else callBack?.onPermissionsGranted(false, ArrayList<String>())
                                    dialogInterface.dismiss()
                                })
                        .setNegativeButton(activity.resources.getString(R.string.cancel),
                                DialogInterface.OnClickListener { dialogInterface, i ->
                                    callBack?.onPermissionsGranted(false, ArrayList<String>())
                                    dialogInterface.dismiss()
                                })
                        .createConfirm()
                // The dialog is not cancelable, so it can only close through one of the two
                // buttons, each of which takes a callback path.
                dialog.setCancelable(false)
                dialog.show()
            }
        }

        @JvmStatic
        fun requestPermissions(permissionType: Int, rationaleType: Int? = null,
                               permissionCallBack: IPermissionCallBack? = null) {
            // Resolves the top activity itself; an activity that is not a FragmentActivity is
            // ignored silently, with no callback.
            val activity = ActivityStack.Instance().curr()
            if (activity == null || activity.isFinishing) {
                return
            }
            if (activity is FragmentActivity) {
                requestPermissions(activity, permissionType, rationaleType, permissionCallBack)
            }
        }

        @JvmStatic
        fun requestPermissions(activity: FragmentActivity?, permissionType: Int,
                               rationaleType: Int? = null, permissionCallBack: IPermissionCallBack? = null) {
            // This overload always passes showTips = true, so it always allows prompting.
            requestPermissions(activity, permissionType, rationaleType, permissionCallBack, true)
        }

        @JvmStatic
        fun requestPermissions(activity: Activity? = null, permissionType: Int,
                               rationaleType: Int? = null, permissionCallBack: IPermissionCallBack? = null, showTips: Boolean? = true) {
            // startRequest runs fragment transactions. It runs directly when already on the main
            // looper and is otherwise handed to ThreadUtils.post; a null showTips is treated as
            // true.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                startRequest(activity, permissionType, rationaleType, permissionCallBack, showTips
                        ?: true)
            } else {
                ThreadUtils.post({
                    startRequest(activity, permissionType, rationaleType, permissionCallBack, showTips
                            ?: true)
                })
            }
        }

        @JvmStatic
        fun checkPermission(permission: String?): Boolean {
            // A null or empty permission is treated as granted.
            if (permission.isNullOrEmpty()) return true
            return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(CorpContextHolder.getApplication(),
                    permission)
        }

        private fun startPermissionSetting(activity: FragmentActivity, settingType: Int,
                                           callBack: IPermissionCallBack?) {
            val fm = activity.supportFragmentManager
            // Reuses the headless fragment already added under this tag. Otherwise it adds one and
            // runs executePendingTransactions, so the fragment is attached before
            // requestOpenSetting calls startActivityForResult on it.
            val fragment = if (fm?.findFragmentByTag("SettingPermissionFragment") != null) {
                fm.findFragmentByTag("SettingPermissionFragment") as SettingPermissionFragment
            } else {
                SettingPermissionFragment().apply {
                    fm?.beginTransaction()?.add(this, "SettingPermissionFragment")?.commitAllowingStateLoss()
                    fm?.executePendingTransactions()
                }
            }
            fragment?.requestOpenSetting(settingType, callBack)
        }

        private fun startRequest(activity: Activity?, permissionType: Int,
                                 rationaleType: Int?,
                                 permissionCallBack: IPermissionCallBack?, showTips: Boolean) {
            // results starts as every permission the mask maps to; an empty mapping returns
            // without any callback.
            val results = getPermissionsByType(permissionType)
            if (results.isEmpty()) return
            val unGrantedPermissions = checkPermissionsInner(results)
            // After removeAll, results holds only the permissions already granted, and this list
            // is what the callback receives on every path below.
            results.removeAll(unGrantedPermissions)
            if (unGrantedPermissions.isEmpty()) {
                permissionCallBack?.onPermissionsGranted(true, results)
                return
            }

            // With showTips false nothing is shown: the caller gets false plus the subset that was
            // already granted.
            if (!showTips) {
                permissionCallBack?.onPermissionsGranted(false, results)
                return
            }

            if (activity == null || activity.isFinishing) {
                permissionCallBack?.onPermissionsGranted(false, results)
                return
            }

            if (activity is FragmentActivity) {
                val fm = activity.supportFragmentManager
                // Same reuse-or-add pattern as startPermissionSetting, with its own tag, so
                // repeated requests go through the tagged PermissionFragment.
                val fragment = if (fm?.findFragmentByTag("PermissionFragment") != null) {
                    fm.findFragmentByTag("PermissionFragment") as PermissionFragment
                } else {
                    PermissionFragment().apply {
                        fm?.beginTransaction()?.add(this, "PermissionFragment")?.commitAllowingStateLoss()
                        fm?.executePendingTransactions()
                    }
                }
                // Only the missing permissions are requested, and the newly granted ones are
                // appended to results. For example, a mask mapping to [CAMERA, LOCATION] with
                // CAMERA already granted asks only for [LOCATION]; on approval the callback gets
                // (true, [CAMERA, LOCATION]).
                fragment?.requestPermissions(unGrantedPermissions, rationaleType) { granted, grantedPermissions ->
                    results.addAll(grantedPermissions)
                    permissionCallBack?.onPermissionsGranted(granted, results)
                }
            } else {
                // A plain Activity cannot host the fragment, so the request ends as not granted,
                // with only the already granted subset.
                permissionCallBack?.onPermissionsGranted(false, results)
            }
        }
    }

}
