/*
 * Answers permission checks from a plain Context. LOCATION is decided by LocationPermissions and
 * STORAGE by the manifest-string check, and request results are judged only by
 * LocationPermissions.
 */
package permission.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import locationpermission.LocationPermissions
import app.menu.Permission
import app.menu.PermissionManager
import app.menu.PermissionRequestCallback
import app.permissions.PermissionUtils
import app.display.DisplayUtils2

class ContextPermissionChecker constructor(private val context: Context) : PermissionManager() {
    companion object {
        /**
         * This mapping is also imported by ActivityPermissionChecker: LOCATION maps to fine
         * location and STORAGE to external-storage write.
         */
        fun Permission.toManifestString(): String {
            return when (this) {
                Permission.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
                Permission.STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        }
    }

    override fun isGranted(permission: Permission): Boolean {
        return when (permission) {
            Permission.LOCATION -> LocationPermissions.isGranted()
            Permission.STORAGE -> PermissionUtils.isGranted(context, permission.toManifestString())
        }
    }

    override fun shouldShowRationale(permission: Permission): Boolean {
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        return DisplayUtils2.shouldShowRationale(context as Activity, permission.toManifestString())
    }

    override fun createRequestCallback(): PermissionRequestCallback {
        return ContextRequestCallback()
    }

    class ContextRequestCallback : PermissionRequestCallback() {
        /**
         * Grant results are handed to LocationPermissions whatever permission was requested.
         */
        override fun onResult(grantResults: IntArray): Boolean {
            return LocationPermissions.checkGrantResults(grantResults)
        }
    }
}
