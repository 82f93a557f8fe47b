/*
 * Groups Android permission names by the feature that requests them, and each constant holds the
 * array to request together. Several constants carry identical arrays: AVATAR_CAMERA,
 * CERTIFICATION_CAMERA and POST_CAMERA each hold camera plus read and write storage. SCAN_STORAGE,
 * AVATAR_STORAGE and POST_STORAGE each hold read and write storage. The permissions property is a
 * var, so it can be reassigned at runtime.
 */
package com.selvetix.group.corpfoundation.per

import android.Manifest

/**

 * 权限分类类型

 */
enum class PermissionType(var permissions: Array<String>) {

    SCAN_CAMERA(arrayOf(Manifest.permission.CAMERA)),

    SCAN_STORAGE(
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    ),

    //更换头像（相机）
    AVATAR_CAMERA(arrayOf(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)),

    //更换头像（存储）
    AVATAR_STORAGE(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)),

    //认证（相机）
    CERTIFICATION_CAMERA(arrayOf(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)),
    //发送帖子（相机）
    POST_CAMERA(arrayOf(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)),
    //帖子（发布、存储）
    POST_STORAGE(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)),
    //店铺周边位置权限
    SHOP_LOCATION(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION))

}
