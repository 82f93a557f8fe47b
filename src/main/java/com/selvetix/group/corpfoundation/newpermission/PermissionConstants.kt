/*
 * Supplies the fixed values of the permission flow: request codes, bit-flag permission and
 * rationale types, and a table that turns each permission flag into its Android manifest
 * permission string. Each flag is a distinct power of two, so several can be OR-ed into one Int
 * and tested bit by bit. permissionTable and rationaleTypeList are mutable and live in the
 * companion object, so a change to either is seen by every caller.
 */
package com.selvetix.group.corpfoundation.newpermission

import android.Manifest

class PermissionConstants {
    companion object {
        /**
         * Each code is distinct, so a returned result can be matched to the request that made it.
         */
        const val REQUEST_CODE_PERMISSION = 100
        const val REQUEST_CODE_DEVICE_CONTACTS = 101
        const val REQUEST_CODE_OPEN_GPS_SETTING = 102
        const val REQUEST_CODE_OVERLAY_PERMISSION = 103
        const val REQUEST_CODE_PERMISSION_SETTING = 104
        const val REQUEST_CODE_FILE_CHOOSER_RESULT = 105

        /**
         * Keys are single PermissionType flags only, so a combined value such as 0x6 (fine plus
         * coarse location) finds no entry and each flag must be looked up separately.
         */
        val permissionTable = mutableMapOf(
            PermissionType.WRITE_EXTERNAL_STORAGE to Manifest.permission.WRITE_EXTERNAL_STORAGE, // 文件读写
            PermissionType.ACCESS_FINE_LOCATION to Manifest.permission.ACCESS_FINE_LOCATION, // 精确定位
            PermissionType.ACCESS_COARSE_LOCATION to Manifest.permission.ACCESS_COARSE_LOCATION, // 粗略定位
            PermissionType.READ_PHONE_STATE to Manifest.permission.READ_PHONE_STATE, // 电话状态
            PermissionType.READ_CONTACTS to Manifest.permission.READ_CONTACTS, // 联系人信息
            PermissionType.RECORD_AUDIO to Manifest.permission.RECORD_AUDIO, // 录音
            PermissionType.CAMERA to Manifest.permission.CAMERA, // 相机
            PermissionType.WRITE_CALENDAR to Manifest.permission.WRITE_CALENDAR, // 写日历
            PermissionType.READ_CALENDAR to Manifest.permission.READ_CALENDAR, // 读日历
            PermissionType.USE_FINGERPRINT to Manifest.permission.USE_FINGERPRINT // 指纹
        )

        // 需要显示提示信息的权限类型集合
        val rationaleTypeList = mutableListOf(RationaleType.CALENDAR, RationaleType.CAMERA, RationaleType.CONTACTS, RationaleType.LOCATION, RationaleType.MICROPHONE, RationaleType.USE_FINGERPRINT, RationaleType.STORAGE, RationaleType.PHONE_STATE)
    }

    class RationaleType {
        companion object {
            const val CALENDAR = 0x1
            const val CAMERA = 0x2
            const val CONTACTS = 0x4
            const val LOCATION = 0x8
            const val MICROPHONE = 0x10
            const val USE_FINGERPRINT = 0x20
            const val STORAGE = 0x40
            const val PHONE_STATE = 0x80
        }
    }

    /**
     * Numbered apart from RationaleType: CAMERA is 0x40 here but 0x2 there, so the two sets of
     * flags must not be mixed.
     */
    class PermissionType {
        companion object {
            const val WRITE_EXTERNAL_STORAGE = 0x1 // 文件读写
            const val ACCESS_FINE_LOCATION = 0x2 // 精确定位
            const val ACCESS_COARSE_LOCATION = 0x4 // 粗略定位
            const val READ_PHONE_STATE = 0x8 // 电话状态
            const val READ_CONTACTS = 0x10 // 联系人信息
            const val RECORD_AUDIO = 0x20 // 录音
            const val CAMERA = 0x40 // 相机
            const val WRITE_CALENDAR = 0x80 // 写日历
            const val READ_CALENDAR = 0x100 // 读日历
            const val USE_FINGERPRINT = 0x200 // 指纹
        }
    }
}
