/*
 * Answers every permission query as granted and never as denied.
 */
package app.activityresult

import common.Permission
import common.PermissionListener

class PermissionPolicy : PermissionListener {
    override fun isGranted(permission: Permission): Boolean {
        return true
    }

    override fun isDenied(permission: Permission): Boolean {
        return false
    }
}
