package com.selvetix.group.corpfoundation.newpermission

/**
 * 权限拒绝说明
 */
data class PermissionRationaleModel(
    var title: String,
    var content: String,
    var iconRes: Int
)
