package app.display

import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.math.sqrt

/**
 * System state and settings screens: screen size class, screen on, notifications, permissions.
 */
object DisplayUtils2 {
    /**
     * Whether the widgets read the weather cache when they start or switch location.
     */
    @JvmField
    var isCacheEnabled = true

    /**
     * The large or extra-large screen size class (about 640x480 dp and up): tablets.
     */
    @JvmStatic
    fun isLargeScreen(context: Context): Boolean {
        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * The screen's diagonal in inches, from its pixel size and physical density.
     */
    @JvmStatic
    fun getScreenSizeInches(context: Context): Double {
        val metrics = context.resources.displayMetrics
        val width = metrics.widthPixels / metrics.xdpi.toDouble()
        val height = metrics.heightPixels / metrics.ydpi.toDouble()
        return sqrt(width * width + height * height)
    }

    /**
     * Whether the system shows an on-screen navigation bar.
     */
    @JvmStatic
    fun hasNavBar(context: Context): Boolean {
        val id = context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return id != 0 && context.resources.getBoolean(id)
    }

    /**
     * The navigation bar's height in pixels, 0 where the system names none.
     */
    @JvmStatic
    fun getNavBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id != 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun isScreenOn(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * False when notifications are off, or the channel exists and the user has blocked it.
     */
    @JvmStatic
    /** The system runs in TV mode. */
    fun isTv(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
        return uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
    }

    /** The app is installed on the external storage (an SD card). */
    fun isSd(context: Context): Boolean =
        (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0

    /** A flag kept on the device (in the app's preferences), once set. */
    fun hasFlag(context: Context, name: String): Boolean =
        context.getSharedPreferences("flags", Context.MODE_PRIVATE).getBoolean(name, false)

    fun setFlag(context: Context, name: String) {
        context.getSharedPreferences("flags", Context.MODE_PRIVATE).edit().putBoolean(name, true).apply()
    }

    /** The app is installed on the external storage (isSd). */
    fun isExternalStorage(context: Context): Boolean = isSd(context)

    /** The app's folder on the external storage; null while that storage is not mounted. */
    fun getExternalDir(context: Context): java.io.File? = context.getExternalFilesDir(null)

    /** Opens this app's page in the system settings. */
    fun openAppSettings(activity: android.app.Activity) {
        activity.startActivity(androidutil.RsAndroidUtil.createAppSettingsIntent(activity))
    }

    @JvmStatic
    fun isNotificationChannelEnabled(context: Context, channelId: String): Boolean {
        if (!areNotificationsEnabled(context)) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel(channelId) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    @JvmStatic
    fun isLocationPermissionGranted(context: Context): Boolean =
        context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED

    // Runtime permissions exist from SDK 23.
    val canRequestPermissions: Boolean
        get() = Build.VERSION.SDK_INT >= 23

    @JvmStatic
    fun shouldShowRationale(activity: Activity, permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /** Picks a picture from the gallery. */
    @JvmStatic
    fun createGalleryIntent(activity: Activity): Intent = Intent(Intent.ACTION_PICK).setType("image/*")

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    /**
     * The app's notification settings; the app's details page before Android 8.
     */
    @JvmStatic
    fun openNotificationSettings(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        }
        startActivity(context, intent)
    }

    @JvmStatic
    fun openLocationSettings(context: Context) {
        startActivity(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /** Starts the activity; a device without one for the intent opens nothing. */
    @JvmStatic
    fun startActivitySafely(context: Context, intent: Intent) = startActivity(context, intent)

    private fun startActivity(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No settings screen for this on the device: nothing to open.
        }
    }

    /** Non-fatal failures are not logged (DebugFlags.silent). */
    @JvmStatic
    fun isSilent(): Boolean = app.common.DebugFlags.silent

    // True when Google Play services are not usable on this device.
    @JvmStatic
    fun isPlayServicesMissing(): Boolean =
        com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app.common.AppContext.getContext()) != com.google.android.gms.common.ConnectionResult.SUCCESS
}
