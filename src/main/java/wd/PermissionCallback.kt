/*
 * Receives the grant results of a permission request as an int array.
 */
package wd

interface PermissionCallback {
    fun onResult(grantResults: IntArray)
}
