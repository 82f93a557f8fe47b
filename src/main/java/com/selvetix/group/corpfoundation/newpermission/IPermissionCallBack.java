/*
 * Callback giving a permission request's outcome, a granted flag plus permission names.
 */
package com.selvetix.group.corpfoundation.newpermission;

import java.util.List;

public interface IPermissionCallBack {

    void onPermissionsGranted(boolean granted, List<String> permissionNeed);
}
