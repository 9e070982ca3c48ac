package app.menu

/**
 * Reports every permission as granted and none as denied, with no prompts.
 */
class GrantingPermissionPolicy : PermissionManager() {
    override fun isPermitted(permission: Permission): Boolean {
        return true
    }

    override fun isDenied(permission: Permission): Boolean {
        return false
    }

    override fun createChecker(): PermissionChecker {
        return GrantingPermissionChecker()
    }

    /**
     * Checker that approves any set of permission ids, including an empty one.
     */
    internal class GrantingPermissionChecker : PermissionChecker() {
        override fun isPermitted(ids: IntArray): Boolean {
            return true
        }
    }
}
