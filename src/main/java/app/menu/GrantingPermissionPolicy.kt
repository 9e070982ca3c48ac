/*
 * Permission policy that reports every permission as granted and never asks for a rationale. Its
 * request callback accepts any grant results, empty ones included.
 */
package app.menu

class GrantingPermissionPolicy : PermissionManager() {
    override fun isGranted(permission: Permission): Boolean {
        return true
    }

    override fun shouldShowRationale(permission: Permission): Boolean {
        return false
    }

    override fun createRequestCallback(): PermissionRequestCallback {
        return GrantingPermissionChecker()
    }

    internal class GrantingPermissionChecker : PermissionRequestCallback() {
        override fun onResult(grantResults: IntArray): Boolean {
            return true
        }
    }
}
