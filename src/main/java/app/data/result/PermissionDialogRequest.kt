/*
 * Describes a permission dialog: the permissions, request code, message, callback, and an enabled
 * flag that starts true.
 */
package app.data.result

import app.menu.Permission
import app.menu.PermissionCallback

class PermissionDialogRequest(
    @JvmField
    var permissions: Array<Permission>
) {
    @JvmField
    var requestCode = 0
    @JvmField
    var message: String? = null
    var enabled: Boolean
    @JvmField
    var callback: PermissionCallback? = null

    init {
        enabled = true
    }


    /**
     * Shallow: the new request shares the same permissions array and callback.
     */
    fun copy(): PermissionDialogRequest {
        val result = PermissionDialogRequest(permissions)
        result.callback = callback
        result.enabled = enabled
        result.message = message
        result.requestCode = requestCode

        return result
    }
}
