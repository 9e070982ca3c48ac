package location

import android.content.pm.PackageManager
import app.common.AppContext

/**
 * Whether the device can tell its location at all.
 */
object LocationFeature {

    @JvmStatic
    fun isAvailable(): Boolean {
        return AppContext.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
    }
}
