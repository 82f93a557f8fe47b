package com.selvetix.group.corpfoundation.per

import android.Manifest

object PermissionHintUtil {


    /**
     * Returns the hint for one permission, or "" for any other permission, which the dialog drops.
     * Both storage permissions share one text, as do both location permissions, so callers dedupe
     * by text.
     */
    fun getHitByPermissions(permissionStr: String, appName: String): String {
        when (permissionStr) {
            Manifest.permission.READ_EXTERNAL_STORAGE -> return "" + appName + "需申请您的存储权限，以便您使用扫一扫、头像设置、发帖、下载或打开本地文件时使用或保存图片、视频或文件；"
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> return "" + appName + "需申请您的存储权限，以便您使用扫一扫、头像设置、发帖、下载或打开本地文件时使用或保存图片、视频或文件；"
            Manifest.permission.READ_PHONE_STATE -> return appName + "请求访问您的设备，为了更好的向您提供客服电话拨打的功能和服务；"
            Manifest.permission.ACCESS_FINE_LOCATION -> return "用户在预订机票、酒店、用车等产品时，使用GPS定位方便获取当前城市和当前位置"
            Manifest.permission.RECORD_AUDIO -> return "" + appName + "请求访问您的麦克风，为了向您提供发送语音消息、直播等功能或服务；"
            Manifest.permission.ACCESS_COARSE_LOCATION -> return "用户在预订机票、酒店、用车等产品时，使用GPS定位方便获取当前城市和当前位置"
            Manifest.permission.CAMERA -> return "" + appName + "需申请您的摄像头拍摄权限，以便您使用扫描二维码、拍摄照片或者上传图片功能；"
            else -> return ""
        }
    }

    /**
     * Lists only permissions refused forever, each display name once, so read and write storage
     * show as a single 存储. With none refused, the sentence is still returned with an empty list.
     */
    fun getRefusePermissionHint(statusMap: MutableMap<String, PermissionSyStatus>): String {
        val result = mutableListOf<String>()
        statusMap.entries.forEach {
            if (it.value.isRefuseForever()) {
                val s = getCNName(it.key)
                if (!result.contains(s)) {
                    result.add(s)
                }
            }
        }
        return "未授予${result.joinToString(",")}权限，功能使用受限。请到手机「设置」中开启"
    }


    /**
     * Unmapped permissions give "", and that entry is still added once to the list.
     */
    fun getCNName(permissionStr: String): String {
        when (permissionStr) {
            Manifest.permission.READ_EXTERNAL_STORAGE -> return "存储"
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> return "存储"
            Manifest.permission.READ_PHONE_STATE -> return "设备"
            Manifest.permission.ACCESS_FINE_LOCATION -> return "定位"
            Manifest.permission.RECORD_AUDIO -> return "录音"
            Manifest.permission.ACCESS_COARSE_LOCATION -> return "定位"
            Manifest.permission.CAMERA -> return "相机"
            else -> return ""
        }
    }


}
