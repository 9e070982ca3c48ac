package app.menu

/**
 * Receives the grant results of a permission request. The requester calls onResult; a callback
 * overrides either onResult or onPermissionResult.
 */
interface PermissionCallback {
    fun onResult(grantResults: IntArray) {
        onPermissionResult(grantResults)
    }

    fun onPermissionResult(grantResults: IntArray) {}
}
