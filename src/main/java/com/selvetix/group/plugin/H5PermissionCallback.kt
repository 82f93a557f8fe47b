/*
 * Reports whether every permission of a requested type was granted.
 */
package com.selvetix.group.plugin

interface H5PermissionCallback {

    fun onPermissionsGranted(grantedAll:Boolean, permissions: PermissionTypeEnum)


}
