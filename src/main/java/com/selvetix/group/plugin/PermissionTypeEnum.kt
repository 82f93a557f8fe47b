/*
 * Permission groups H5PermissionManager can check or request; NOTIFICATION is checked through
 * notification settings, not runtime permissions.
 */
package com.selvetix.group.plugin

enum class PermissionTypeEnum{
    PERMISSION_LOCATION,
    PERMISSION_CALENDAR,
    PERMISSION_RECORD_AUDIO,
    PERMISSION_CAMERA,
    PERMISSION_STORAGE,
    PERMISSION_CONTACTS,
    PERMISSION_SMS,
    PERMISSION_PHONE,
    PERMISSION_SENSORS,
    PERMISSION_NOTIFICATION;

}
