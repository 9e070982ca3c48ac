package app.menu

/**
 * A permission callback for a location request, which also keeps whether location was granted.
 */
abstract class LocationPermissionCallback : PermissionCallback {
    private var permissionGranted = false

    fun setPermissionGranted(value: Boolean) {
        permissionGranted = value
    }

    fun isPermissionGranted(): Boolean = permissionGranted
}
