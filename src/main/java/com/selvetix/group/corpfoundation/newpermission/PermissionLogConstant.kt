/*
 * Holds the string IDs logged for the system location prompt and the permission-explanation
 * dialog, with TraceLog for the dialogs and ClickLog for their buttons.
 */
package com.selvetix.group.corpfoundation.newpermission

class PermissionLogConstant {
    class TraceLog {
        companion object  {
            const val o_system_location_alert = "165906" // 系统定位提示弹框
            /**
             * Unlike the numeric location IDs, the permission-dialog IDs equal their own constant
             * names.
             */
            const val o_app_permission_alert = "o_app_permission_alert" // app 权限说明弹框
        }
    }

    class ClickLog {
        companion object {
            const val c_system_location_alert_open = "165911" // 系统定位提示弹框 确定按钮

            const val c_system_location_alert_cancel = "165913" // 系统定位提示弹框 取消按钮

            const val c_permission_alert_open = "c_permission_alert_open" // app 权限说明弹框 立即开启按钮

            const val c_permission_alert_cancel = "c_permission_alert_cancel" // app 权限说明弹框 取消按钮
        }
    }
}
