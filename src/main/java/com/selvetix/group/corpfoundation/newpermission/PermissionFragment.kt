package com.selvetix.group.corpfoundation.newpermission

import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.fragment.app.Fragment
import com.selvetix.htkjtrip.corpfoundation.R

/**
 * Headless fragment that runs runtime permission requests for its activity (PermissionUtilNew,
 * PermissionUtil.kt, H5PermissionManager add it under the tag "PermissionFragment" and reuse it).
 * While a request is on screen, a tip dialog at the top explains each permission named by the
 * rationale bits (PermissionConstants.RationaleType).
 */
class PermissionFragment : Fragment() {

    private class PendingRequest(val permissions: List<String>,
                                 val callback: (Boolean, List<String>) -> Unit)

    /**
     * Keyed by request code, so several requests can be on their way at once.
     */
    private val pending = SparseArray<PendingRequest>()
    private var nextRequestCode = PermissionConstants.REQUEST_CODE_PERMISSION
    private var tipDialog: PermissionTipDialog? = null

    /**
     * Asks the system for [permissions]. [callback] gets true only when every one of them was
     * granted, and the list of those that were granted.
     */
    fun requestPermissions(permissions: List<String>, rationaleType: Int?,
                           callback: (Boolean, List<String>) -> Unit) {
        // Detached (activity gone): nothing can be asked, so nothing is granted.
        if (!isAdded) {
            callback(false, ArrayList())
            return
        }
        val requestCode = nextRequestCode
        nextRequestCode = if (nextRequestCode >= 0xFF00) PermissionConstants.REQUEST_CODE_PERMISSION else nextRequestCode + 1
        pending.put(requestCode, PendingRequest(ArrayList(permissions), callback))
        showRationaleTips(rationaleType)
        @Suppress("DEPRECATION")
        requestPermissions(permissions.toTypedArray(), requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = pending[requestCode] ?: return
        pending.remove(requestCode)
        if (pending.size() == 0) {
            dismissRationaleTips()
        }
        // An interrupted request comes back with empty arrays: then nothing was granted.
        val granted = ArrayList<String>()
        permissions.forEachIndexed { index, permission ->
            if (index < grantResults.size && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission)
            }
        }
        request.callback(granted.containsAll(request.permissions), granted)
    }

    override fun onDestroy() {
        dismissRationaleTips()
        super.onDestroy()
    }

    private fun showRationaleTips(rationaleType: Int?) {
        val context = activity ?: return
        if (rationaleType == null || rationaleType == 0) {
            return
        }
        val models = ArrayList<PermissionRationaleModel>()
        PermissionConstants.rationaleTypeList.forEach { type ->
            if (rationaleType and type == type) {
                rationaleModel(type)?.let { models.add(it) }
            }
        }
        if (models.isEmpty()) {
            return
        }
        dismissRationaleTips()
        tipDialog = PermissionTipDialog(context, models).apply {
            try {
                show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun dismissRationaleTips() {
        tipDialog?.dismiss()
        tipDialog = null
    }

    private fun rationaleModel(type: Int): PermissionRationaleModel? {
        val (title, content, icon) = when (type) {
            PermissionConstants.RationaleType.CALENDAR -> Triple(R.string.permission_tip_calendar_title,
                    R.string.permission_tip_calendar_content, R.drawable.permission_tip_calendar)
            PermissionConstants.RationaleType.CAMERA -> Triple(R.string.permission_tip_camera_title,
                    R.string.permission_tip_camera_content, R.drawable.permission_tip_camera)
            PermissionConstants.RationaleType.CONTACTS -> Triple(R.string.permission_tip_contacts_title,
                    R.string.permission_tip_contacts_content, R.drawable.permission_tip_contacts)
            PermissionConstants.RationaleType.LOCATION -> Triple(R.string.permission_tip_location_title,
                    R.string.permission_tip_location_content, R.drawable.permission_tip_location)
            PermissionConstants.RationaleType.MICROPHONE -> Triple(R.string.permission_tip_microphone_title,
                    R.string.permission_tip_microphone_content, R.drawable.permission_tip_microphone)
            PermissionConstants.RationaleType.USE_FINGERPRINT -> Triple(R.string.permission_tip_fingerprint_title,
                    R.string.permission_tip_fingerprint_content, R.drawable.permission_tip_fingerprint)
            PermissionConstants.RationaleType.STORAGE -> Triple(R.string.permission_tip_storage_title,
                    R.string.permission_tip_storage_content, R.drawable.permission_tip_storage)
            PermissionConstants.RationaleType.PHONE_STATE -> Triple(R.string.permission_tip_phone_title,
                    R.string.permission_tip_phone_content, R.drawable.permission_tip_phone)
            else -> return null
        }
        return PermissionRationaleModel(getString(title), getString(content), icon)
    }
}
