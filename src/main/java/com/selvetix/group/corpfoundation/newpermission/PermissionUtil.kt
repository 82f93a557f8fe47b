/*
 * Checks and requests Android runtime permissions and the draw-over-other-apps permission. Callers
 * pass a bit mask, which getPermissionsByType expands through PermissionConstants.permissionTable
 * into permission strings, and checkPermissionsInner narrows that list to the permissions still
 * missing, checked against the application context. Every requestPermissions overload ends in
 * startRequest on the main looper thread or through ThreadUtils.post. startRequest reuses or adds
 * a PermissionFragment on the current FragmentActivity and reports a result flag plus the granted
 * permissions to IPermissionCallBack. The overlay path shows a confirm dialog and hands off to a
 * SettingPermissionFragment found or added the same way.
 */
package com.selvetix.group.corpfoundation.newpermission

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.Process
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.selvetix.group.corpfoundation.base.ActivityStack
import com.selvetix.group.corpfoundation.base.CorpContextHolder
import com.selvetix.group.corpfoundation.ui.IOSConfirm
import com.selvetix.group.util.ThreadUtils
import com.selvetix.htkjtrip.corpfoundation.R

class PermissionUtil {

    companion object {
        private val TAG = PermissionUtil::class.java.canonicalName

        @JvmStatic
        fun checkFloatPermission(context: Context): Boolean {
            // From O_MR1 on, the Settings check is used; older versions ask AppOpsManager whether
            // the system alert window op is in MODE_ALLOWED for this uid and package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                return Settings.canDrawOverlays(context)
            }
            val mgr =
                context.getSystemService(Context.APP_OPS_SERVICE) ?: return false
            mgr as AppOpsManager
            return mgr.checkOpNoThrow(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(),
                context.packageName
            ) == AppOpsManager.MODE_ALLOWED
        }

        @JvmStatic
        fun checkPermission(permissionType: Int): Boolean {
            // True only when no permission of the mask is missing; a mask that matches no table
            // entry expands to an empty list and so also returns true.
            return checkPermissionsInner(getPermissionsByType(permissionType)).isEmpty()
        }

        @JvmStatic
        fun checkPermissions(
            context: Context,
            permissions: List<String>?
        ): List<String> {
            // Unlike checkPermissionsInner, this collects the permissions that are granted; null
            // or empty input gives an empty list.
            val permissionList = mutableListOf<String>()
            if (permissions.isNullOrEmpty()) {
                return permissionList
            }
            for (p in permissions) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        p
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    permissionList.add(p)
                }
            }
            return permissionList
        }

        /** Returns the permissions from the list that are not granted yet. */
        fun checkPermissionsInner(permissions: List<String>): List<String> {
            // Checks run against CorpContextHolder.getApplication(), so the application holder
            // must be set before this is called.
            if (permissions.isNullOrEmpty()) {
                return mutableListOf()
            }
            val permissionList = mutableListOf<String>()
            for (p in permissions) {
                if (ContextCompat.checkSelfPermission(
                        CorpContextHolder.getApplication(),
                        p
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    permissionList.add(p)
                }
            }
            return permissionList
        }

        /** Collects every permission whose flag bits are all set in [permissionType]. */
        fun getPermissionsByType(permissionType: Int): MutableList<String> {
            val requestPermissions = mutableListOf<String>()
            for (entry in PermissionConstants.permissionTable.entries) {
                // An entry matches when all of its key bits are set in the mask: mask 0b0110 with
                // key 0b0010 gives 0b0010, which equals the key, so it is added; key 0b1001 gives
                // 0, so it is skipped. A key of zero would match every mask.
                if (permissionType and entry.key == entry.key) {
                    requestPermissions.add(entry.value)
                }
            }
            return requestPermissions
        }

        private fun startPermissionSetting(
            activity: FragmentActivity,
            type: Int, callBack: IPermissionCallBack?
        ) {
            // The fragment is found by tag first, so repeated calls share one
            // SettingPermissionFragment instead of stacking new ones.
            var permissionFragment: SettingPermissionFragment
            val fm: FragmentManager = activity.supportFragmentManager
            if (fm.findFragmentByTag("SettingPermissionFragment") != null) {
                permissionFragment = fm.findFragmentByTag(
                    "SettingPermissionFragment"
                ) as SettingPermissionFragment
            } else {
                permissionFragment = SettingPermissionFragment()
                fm.beginTransaction()
                    .add(permissionFragment, "SettingPermissionFragment")
                    .commitAllowingStateLoss()
                // commitAllowingStateLoss only schedules the add; executing pending transactions
                // here attaches the fragment before requestOpenSetting is called on it.
                fm.executePendingTransactions()
            }
            permissionFragment.requestOpenSetting(type, callBack)
        }

        @JvmStatic
        fun isGPSEnabled(context: Context): Boolean {
            try {
                // A missing location service is turned into an exception, which the catch below
                // maps to false like any other failure.
                val lm = context
                    .getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                    ?: throw NullPointerException(
                        "null cannot be cast to non-null type android.location.LocationManager"
                    )
                // Location counts as enabled when either the GPS or the network provider is on.
                return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER
                )
            } catch (e: Exception) {
                return false
            }
        }

        @JvmStatic
        fun requestOverlayWindowPermission(
            callBack: IPermissionCallBack?,
            tip: String? = null
        ) {
            // Only the activity on top of ActivityStack is used; if there is none or it is
            // finishing, nothing is shown and the callback is never called.
            val activity = ActivityStack.Instance().curr()
            if (activity != null && !activity.isFinishing) {
                // Already granted: the callback gets true with an empty list and no dialog
                // appears.
                if (Settings.canDrawOverlays(activity)) {
                    callBack?.onPermissionsGranted(true, mutableListOf())
                    return
                }
                var content = tip
                // A null or empty tip falls back to the default overlay explanation string.
                if (content.isNullOrEmpty()) {
                    content = activity.resources.getString(R.string.popup_window_permission_tips)
                }
                val iosDialog: Dialog =
                    IOSConfirm.Builder(activity)
                        .setMessage(content)
                        .setPositiveButton(
                            activity.resources.getString(R.string.go_to_grant_permission)
                        ) { dialog, which ->
                            // 1 opens the overlay permission settings page
                            if (activity is FragmentActivity) {
                                startPermissionSetting(
                                    activity,
                                    1,
                                    callBack
                                )
                            } else {
                                // A plain Activity cannot host the settings fragment, so the
                                // request is reported as denied.
                                callBack?.onPermissionsGranted(false, mutableListOf())
                            }
                            dialog.dismiss()
                        }
                        .setNegativeButton(activity.resources.getString(R.string.cancel)) { dialog, which ->
                            callBack?.onPermissionsGranted(false, mutableListOf())
                            dialog.dismiss()
                        }
                        .createConfirm()
                // The dialog cannot be cancelled, so it closes only through one of its two
                // buttons, and each button reports to the callback or starts the settings flow.
                iosDialog.setCancelable(false)
                iosDialog.show()
            }
        }

        @JvmStatic
        fun requestPermissions(
            permissionType: Int,
            rationaleType: Int? = null,
            permissionCallBack: IPermissionCallBack? = null
        ) {
            val activity = ActivityStack.Instance().curr()
            // Requests are dropped without any callback when the current activity is missing,
            // finishing or not a FragmentActivity.
            if (activity != null && !activity.isFinishing && activity is FragmentActivity) {
                requestPermissions(activity, permissionType, rationaleType, permissionCallBack)
            }
        }

        @JvmStatic
        fun checkPermission(permission: String?): Boolean {
            if (permission.isNullOrEmpty()) {
                // A null or empty permission name counts as granted.
                return true
            }
            return ContextCompat.checkSelfPermission(
                CorpContextHolder.getApplication(),
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun requestPermissions(
            activity: FragmentActivity?,
            permissionType: Int,
            rationaleType: Int? = null,
            permissionCallBack: IPermissionCallBack? = null
        ) {
            // This overload always asks the user, passing showTips as true.
            requestPermissions(
                activity,
                permissionType,
                rationaleType,
                permissionCallBack,
                showTips = true
            )
        }

        @JvmStatic
        fun requestPermissions(
            activity: Activity? = null,
            permissionType: Int,
            rationaleType: Int? = null,
            permissionCallBack: IPermissionCallBack? = null,
            showTips: Boolean? = true
        ) {
            // On the main looper thread the request starts at once; otherwise it is posted through
            // ThreadUtils.post. A null showTips is read as true.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                startRequest(
                    activity,
                    permissionType,
                    rationaleType,
                    permissionCallBack,
                    showTips ?: true
                )
            } else {
                ThreadUtils.post {
                    startRequest(
                        activity,
                        permissionType,
                        rationaleType,
                        permissionCallBack,
                        showTips ?: true
                    )
                }
            }

        }

        private fun startRequest(
            activity: Activity?,
            permissionType: Int,
            rationaleType: Int?,
            permissionCallBack: IPermissionCallBack?,
            showTips: Boolean
        ) {
            val requestPermissions = getPermissionsByType(permissionType)
            // A mask matching no table entry ends here without calling the callback.
            if (requestPermissions.isEmpty()) {
                return
            }
            // Example: the mask expands to [A, B] and only A is granted, so permissions becomes
            // [B] and requestPermissions is left as [A].
            val permissions =
                checkPermissionsInner(requestPermissions)
            // requestPermissions keeps only the already granted ones
            requestPermissions.removeAll(permissions)
            // Nothing is missing, so the callback gets true with the full expanded list.
            if (permissions.isEmpty()) {
                permissionCallBack?.onPermissionsGranted(true, requestPermissions)
                return
            }
            // With tips off, nothing is requested and the callback gets false with only the
            // already granted permissions.
            if (!showTips) {
                permissionCallBack?.onPermissionsGranted(false, requestPermissions)
                return
            }
            if (activity == null || activity.isFinishing) {
                permissionCallBack?.onPermissionsGranted(false, requestPermissions)
                return
            }
            if (activity is FragmentActivity) {
                val fm = activity.supportFragmentManager
                // Reusing the fragment by tag keeps a single PermissionFragment on the activity
                // across requests.
                val permissionFragment = if (fm.findFragmentByTag(
                        "PermissionFragment"
                    ) != null
                ) {
                    fm.findFragmentByTag(
                        "PermissionFragment"
                    ) as PermissionFragment
                } else {
                    val ret = PermissionFragment()
                    fm.beginTransaction()
                        .add(ret, "PermissionFragment")
                        .commitAllowingStateLoss()
                    // Forces the add to complete so the new fragment is attached before
                    // requestPermissions runs on it.
                    fm.executePendingTransactions()
                    ret
                }
                // Only the missing permissions are requested; the newly granted ones are appended
                // to the already granted list, so the callback sees both together, with the result
                // flag taken from the fragment.
                permissionFragment.requestPermissions(
                    permissions,
                    rationaleType
                ) { result, grantedPermissions ->
                    requestPermissions.addAll(grantedPermissions)
                    permissionCallBack?.onPermissionsGranted(result, requestPermissions)
                }
            } else {
                // A non-fragment activity cannot host PermissionFragment, so only the already
                // granted permissions are reported with false.
                permissionCallBack?.onPermissionsGranted(false, requestPermissions)
            }
        }
    }

}
