package com.selvetix.group.corpfoundation.per

class PermissionRecordManager private constructor() {
    private val currentRefusePermissions = mutableListOf<String>()   //当前拒绝过的权限

    companion object {
        // Built once on first access; SYNCHRONIZED makes concurrent first calls share the same
        // instance.
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PermissionRecordManager()
        }
    }

    /**
     * Keeps the list free of duplicates.
     */
    fun addRefusePermission(permission: String) {
        if (!currentRefusePermissions.contains(permission)) {
            currentRefusePermissions.add(permission)
        }
    }

    fun checkAllRefuse(vararg permissions: String): Boolean {
        if (currentRefusePermissions.isNotEmpty()) {
            return permissions.all { currentRefusePermissions.contains(it) }
        }
        return false
    }

    /**
     * True if any given permission was recorded as refused; false for an empty record or no
     * arguments.
     */
    fun checkHadRefuse(vararg permissions: String): Boolean {
        if (currentRefusePermissions.isEmpty()) {
            return false
        }
        var result = false
        permissions.forEach {
            if (currentRefusePermissions.contains(it)) {
                result = true
            }
        }
        return result
    }


    fun removeRefusePermission(permission: String) {
        currentRefusePermissions.remove(permission)
    }
}
