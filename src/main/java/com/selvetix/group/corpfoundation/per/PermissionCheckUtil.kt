/*
 * Keeps a persisted set of permission names that were requested and then refused, stored under one
 * key through SpUtils, and pairs it with the system grant state and rationale flag to classify a
 * permission. Record and remove each read the whole set, edit a list copy and write the full set
 * back.
 */
package com.selvetix.group.corpfoundation.per

import android.app.Activity
import androidx.core.app.ActivityCompat
import com.selvetix.group.corpfoundation.utils.SpUtils

object PermissionCheckUtil {

    private const val PERMISSION_QUESTED_LIST = "PERMISSION_QUESTED_LIST"

    fun checkGranted(activity: Activity, permission: String): Boolean {
        return PermissionUtil.checkSelfPermission(activity, permission)
    }

    /**
     * 判断权限是否被申请过
     */
    fun checkPermissionRequested(permission: String): Boolean {
        return localRecordSet().contains(permission)
    }

    /**
     * 判断权限是否被拒绝了过多次，选择不再提示
     */
    fun checkRefuseForever(activity: Activity, permission: String): Boolean {
        // Returns true when exactly one flag holds: recorded with no rationale, or rationale with
        // no record; both or neither gives false.
        val requested = checkPermissionRequested(permission)
        val shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        // 权限没申请过&权限没有拒绝，为第一次请求
        // 权限已经申请过&权限已经拒绝，为已被拒绝过一次
        // 其他情况都是已被拒绝过多次
        return (requested || shouldRequest)
                && !(requested && shouldRequest)
    }

    /**
     * 记录一次权限申请
     */
    fun recordLocalPermission(vararg permission: String) {
        val list = localRecordSet().toMutableList()

        for (s in permission) {
            if (!list.contains(s)) {
                list.add(s)
            }
        }

        spInstance().encodeSet(PERMISSION_QUESTED_LIST, list.toSet())
    }

    fun removeLocalPermission(permission: String) {
        val list = localRecordSet().toMutableList()
        if (list.contains(permission)) {
            list.remove(permission)
        }

        spInstance().encodeSet(PERMISSION_QUESTED_LIST, list.toSet())
    }

    private fun localRecordSet(): Set<String> {
        // A missing key gives an empty set, so an unknown permission reads as never requested.
        return spInstance()?.decodeStringSet(PERMISSION_QUESTED_LIST) ?: emptySet()
    }

    private fun spInstance() = SpUtils.getInstance()

}
