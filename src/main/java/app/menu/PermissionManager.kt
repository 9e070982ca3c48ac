package app.menu

/**
 * Tells whether a permission is granted and whether its rationale should show first, and gives
 * the callback that judges a request's grant results.
 */
abstract class PermissionManager {
    abstract fun isGranted(permission: Permission): Boolean

    abstract fun shouldShowRationale(permission: Permission): Boolean

    abstract fun createRequestCallback(): PermissionRequestCallback
}
