package common

interface PermissionListener {
    fun isGranted(permission: Permission): Boolean

    fun isDenied(permission: Permission): Boolean
}
