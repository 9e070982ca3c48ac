package locationpermission

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.common.AppContext

/**
 * The location permissions the app asks for together; either one, fine or coarse, lets it tell
 * the location.
 */
object LocationPermissions {

    @JvmStatic
    fun getPermissions(): Array<String> {
        return arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @JvmStatic
    fun isGranted(): Boolean {
        return getPermissions().any {
            ContextCompat.checkSelfPermission(AppContext.context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    // The grant results of a request for getPermissions().
    @JvmStatic
    fun checkGrantResults(grantResults: IntArray): Boolean {
        return grantResults.any { it == PackageManager.PERMISSION_GRANTED }
    }
}
