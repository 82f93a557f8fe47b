package com.selvetix.group.corpfoundation.permission;

/**
 * The result callback of PermissionUtil.requestPermissions / PermissionActivity. It is the same
 * callback as the newpermission one (onPermissionsGranted(granted, permissions)), so it only
 * takes that type over under this package's name.
 */
public interface IPermissionCallBack extends com.selvetix.group.corpfoundation.newpermission.IPermissionCallBack {
}
