package androidutil

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.common.AppContext

/**
 * Android checks and intents the main screen asks for.
 */
object RsAndroidUtil {
    /**
     * The app's details page in the system settings.
     */
    @JvmStatic
    fun createAppSettingsIntent(activity: Activity): Intent {
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
    }

    @JvmStatic
    fun isPackageInstalled(context: Context?, packageName: String): Boolean {
        if (context == null) return false
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Immersive full screen, which hides the system bars, came with Android 4.4.
     */
    @JvmStatic
    fun isFullScreenCapable(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    }

    /**
     * True when the device has a keyboard or a d-pad, so the window takes key events.
     */
    @JvmStatic
    fun isKeyInputSupported(): Boolean {
        val configuration = AppContext.context.resources.configuration
        return configuration.keyboard != Configuration.KEYBOARD_NOKEYS || configuration.navigation == Configuration.NAVIGATION_DPAD
    }

    @JvmStatic
    fun isChromebook(context: Context): Boolean {
        return context.packageManager.hasSystemFeature("org.chromium.arc.device_management")
    }

    @JvmStatic
    fun isAutomotive(): Boolean {
        return AppContext.context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
    }
}
