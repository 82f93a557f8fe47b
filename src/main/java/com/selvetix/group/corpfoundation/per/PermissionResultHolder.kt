package com.selvetix.group.corpfoundation.per

/**
 * 子权限信息封装集合
 */
data class PermissionResultHolder(var status: Int,
                                  var hint: String="",//记录不允许的权限tip
                                  var statusMap: MutableMap<String, PermissionSyStatus> = mutableMapOf() ) {
    /**
     * Overall outcome codes for status; isGrant accepts only GRANT_ALL.
     */
    companion object {
        const val GRANT_ALL = 1
        const val GRANT_PART = 2
        const val GRANT_RUN_REFUSE = 3
        const val GRANT_NOT = 4 //被禁止
    }

    fun isGrant(): Boolean {
        return status == GRANT_ALL
    }

    fun isRefuseRuntime(): Boolean {
        return status == GRANT_RUN_REFUSE
    }
}
