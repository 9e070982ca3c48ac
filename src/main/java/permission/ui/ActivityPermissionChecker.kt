/*
 * Answers permission checks against an activity that is held only weakly. It converts each
 * Permission to its manifest string with ContextPermissionChecker's extension, and takes request
 * callbacks unchanged from the wrapped delegate manager.
 */
package permission.ui

import android.app.Activity
import app.menu.Permission
import app.menu.PermissionManager
import app.menu.PermissionRequestCallback
import app.permissions.PermissionUtils
import app.display.DisplayUtils2
import permission.ui.ContextPermissionChecker.Companion.toManifestString
import java.lang.ref.WeakReference

class ActivityPermissionChecker(activity: Activity, private val delegate: PermissionManager) : PermissionManager() {
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    override fun isGranted(permission: Permission) =
        PermissionUtils.isGranted(getActivity(), permission.toManifestString())

    override fun shouldShowRationale(permission: Permission) =
        DisplayUtils2.shouldShowRationale(getActivity(), permission.toManifestString())

    /**
     * checkNotNull throws IllegalStateException once the activity has been collected, so both
     * checks fail loudly instead of answering.
     */
    private fun getActivity(): Activity {
        return checkNotNull(activityRef.get())
    }

    override fun createRequestCallback(): PermissionRequestCallback {
        return delegate.createRequestCallback()
    }

}
