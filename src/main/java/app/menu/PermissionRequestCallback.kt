package app.menu

/**
 * Judges the grant results of a permission request: true when what was asked for was granted.
 */
abstract class PermissionRequestCallback {
    abstract fun onResult(grantResults: IntArray): Boolean
}
