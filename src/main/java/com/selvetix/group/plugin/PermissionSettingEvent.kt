/*
 * Signal for H5PermissionManager to re-check and report a pending settings request.
 */
package com.selvetix.group.plugin

class PermissionSettingEvent
