package permissionui

import androidx.fragment.app.Fragment
import app.menu.PermissionCallback
import permission.ui.PermissionUiController

/**
 * A fragment's permission requests: registerCallback sets the callback that stays registered for
 * a request code (PermissionUiController's default callback).
 */
class PermissionRequester(fragment: Fragment) : PermissionUiController(fragment) {
    fun registerCallback(requestCode: Int, callback: PermissionCallback) = registerDefaultCallback(requestCode, callback)
}
