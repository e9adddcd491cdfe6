/*
 * Permissions to ask for; callback must be set before read.
 */
package state

import wd.PermissionCallback

class PermissionRequest(val permissions: Array<String>) {
    lateinit var callback: PermissionCallback
    var showRationale = false
    var requestCode = 0
    var rationale = ""
}
