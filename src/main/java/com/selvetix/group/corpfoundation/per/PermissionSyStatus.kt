package com.selvetix.group.corpfoundation.per

data class PermissionSyStatus(
    var name: String,
    var result: Int = GRANT) {

    companion object {
        const val GRANT = 1
        const val REFUSE = 2
        const val REFUSE_FOREVER = 3
        const val REFUSE_RUN = 4

    }

    fun isGranted(): Boolean {
        return result == GRANT
    }


    /**
     * Counts REFUSE and REFUSE_FOREVER, but not REFUSE_RUN.
     */
    fun isRefuse(): Boolean {
        return result == REFUSE || result == REFUSE_FOREVER
    }

    fun isRefuseForever(): Boolean {
        return result == REFUSE_FOREVER
    }


}
