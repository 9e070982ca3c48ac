package app.state

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Toast

import app.common.App
import app.common.AppContext
import app.common.DebugFlags
import app.common.Log2

import app.display.DisplayUtils2
import color.ColorTransformUtil
import androidutil.RsAndroidUtil

object Devices {

    /**
     * Case-insensitive substring match, evaluated once when the object initialises.
     */
    val xiaomi: Boolean = "Xiaomi".lowercase().let {
        Build.MANUFACTURER.lowercase().contains(it)
    }

    /**
     * Also forced true whenever verbose logging is on, whatever the device.
     */
    @JvmField
    val samsungNewAndroid: Boolean =
        (Build.MANUFACTURER.lowercase().contains("Samsung".lowercase()) &&
                getSdkVersion() >= Build.VERSION_CODES.TIRAMISU) || DebugFlags.verboseLog

    // Feature switches, all enabled
    @JvmField
    val featureA: Boolean = true
    @JvmField
    val featureB: Boolean = true
    @JvmField
    val screenBroadcastsEnabled: Boolean = true
    @JvmField
    val featureD: Boolean = true

    /**
     * DebugFlags.lastWidth of -1 means no override. The value is read once and kept for the
     * process, so a later rotation does not change it. From R on it is the current window's
     * bounds, before that the default display's.
     */
    private val widthLazy: Lazy<Int> = lazy {
        if (DebugFlags.lastWidth == -1) {
            val wm = AppContext.instance.getContext()
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                wm.currentWindowMetrics.bounds.width()
            } else {
                val metrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getMetrics(metrics)
                metrics.widthPixels
            }
        } else {
            DebugFlags.lastWidth
        }
    }
    val width: Int get() = widthLazy.value

    /**
     * Same rules as width: -1 means measure, and the first value read is kept.
     */
    private val heightLazy: Lazy<Int> = lazy {
        if (DebugFlags.lastHeight == -1) {
            val wm = AppContext.instance.getContext()
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                wm.currentWindowMetrics.bounds.height()
            } else {
                val metrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getMetrics(metrics)
                metrics.heightPixels
            }
        } else {
            DebugFlags.lastHeight
        }
    }
    val height: Int get() = heightLazy.value

    @JvmStatic
    fun isLargeScreen(): Boolean =
        DisplayUtils2.isLargeScreen(AppContext.instance.getContext())

    /**
     * A TV runs in the television UI mode: no touch screen, driven by a remote.
     */
    @JvmStatic
    fun isTv(): Boolean {
        val uiMode = AppContext.getContext().resources.configuration.uiMode
        return (uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    }

    @JvmStatic
    fun isTablet(): Boolean = !isTv() && isLargeScreen()

    /** Ads are not shown on TVs and in cars. */
    fun isAdsRestricted(): Boolean = isTv() || RsAndroidUtil.isAutomotive()

    @JvmStatic
    fun isPhone(): Boolean = !isTv() && !isLargeScreen()

    /**
     * A phone or a tablet, as opposed to a TV.
     */
    @JvmStatic
    fun isMobileDevice(): Boolean = !isTv()

    /** Searching locations needs a touch screen and a keyboard: not on TV. */
    fun isLocationSearchEnabled(): Boolean = isMobileDevice()

    /** Issues are reported from the help screen, which TVs do not have. */
    fun isReportIssueEnabled(): Boolean = isMobileDevice()

    /** The legacy landscape organizer is TV's. */
    fun isOldOrganizerEnabled(): Boolean = isTv()

    @JvmStatic
    fun isMobile(): Boolean = isMobileDevice()

    @JvmStatic
    fun isTabletOrMobile(): Boolean = isMobileDevice()

    val isTv: Boolean
        @JvmName("isTvValue") get() = isTv()
    val isTablet: Boolean
        @JvmName("isTabletValue") get() = isTablet()
    val isPhone: Boolean
        @JvmName("isPhoneValue") get() = isPhone()
    val isMobile: Boolean
        @JvmName("isMobileValue") get() = isMobile()

    /** This device (Devices.current.isTablet). */
    val current: Devices
        get() = this

    /**
     * A TV or a low-RAM device, where the alarm clock, landscape locking and sign-in stay off.
     */
    @JvmStatic
    fun isLimitedDevice(): Boolean {
        val activityManager = AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return isTv() || activityManager.isLowRamDevice
    }

    /**
     * Smaller than the normal screen size class (under about 470x320 dp).
     */
    @JvmStatic
    fun isSmallScreen(): Boolean {
        val layout = AppContext.getContext().resources.configuration.screenLayout
        return (layout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
    }

    @JvmStatic
    fun isAndroid(): Boolean = true

    /**
     * Scoped storage is in force from Android 10 (SDK 29).
     */
    fun isScopedStorage(): Boolean = getSdkVersion() >= Build.VERSION_CODES.Q

    /**
     * Whether the shared storage may not be read without a permission: before scoped storage.
     */
    fun isStorageRestricted(): Boolean = !isScopedStorage()

    fun isIos(): Boolean = false

    /**
     * Whether the device's location services are on, so that it can tell where it is.
     */
    /**
     * Whether the device can tell where it is at all (location hardware or network location).
     */
    @JvmStatic
    fun isGeoLocationSupported(): Boolean =
        AppContext.context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION)

    @JvmStatic
    fun isLocationEnabled(): Boolean {
        val manager = AppContext.context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        return androidx.core.location.LocationManagerCompat.isLocationEnabled(manager)
    }

    val isDesktop: Boolean = false

    /**
     * Android before 5.0 has no TLS 1.2 by default, so the servers are called over http there.
     */
    @JvmStatic
    /**
     * Whether the device speaks a language whose words run long (German, Russian, Finnish and
     * the like), so that short labels need more room.
     */
    fun isLongTextLocale(): Boolean =
        java.util.Locale.getDefault().language in setOf("de", "ru", "uk", "fi", "hu", "pl", "nl", "el")

    fun isHttpsUnsupported(): Boolean = getSdkVersion() < Build.VERSION_CODES.LOLLIPOP

    /**
     * Periodic jobs run through WorkManager.
     */
    @JvmField
    val workManagerEnabled: Boolean = true

    /**
     * Whether the GPU can be identified (GpuInfo) to pick the graphics level.
     */
    val supportsGpuDetection: Boolean = true

    /**
     * Whether the ongoing notification service may run on this device.
     */
    @JvmField
    val isAllowed: Boolean = true

    /**
     * Widgets that show the time are redrawn when the screen turns on, since some devices stop
     * their updates while it is off.
     */
    @JvmField
    val refreshOnScreenOn: Boolean = true

    // Android sends the screen on/off broadcasts to receivers registered at run time.
    @JvmField
    val isScreenReceiverSupported: Boolean = true

    /**
     * A new widget offered exactly two sizes takes them as its landscape and portrait views.
     */
    @JvmField
    val supported: Boolean = true

    @JvmStatic
    fun getDpiScale(): Float = getDensity()

    @JvmStatic
    fun density(): Float = getDensity()

    val density: Float
        @JvmName("densityValue") get() = getDensity()
    val dpi: Int
        @JvmName("dpiValue") get() = getDpi()
    val sdkVersion: Int
        @JvmName("sdkVersionValue") get() = getSdkVersion()

    @JvmStatic
    val instance: Devices
        get() = this

    /** The device's facts (isTablet, isTv, ...): this object. */
    val info: Devices
        get() = this

    @JvmStatic
    fun getModel(): String = Build.MODEL
    fun getManufacturer(): String = Build.MANUFACTURER
    fun getVersionName(): String =
        AppContext.instance.getContext().packageManager
            .getPackageInfo(AppContext.instance.getContext().packageName, 0).versionName.orEmpty()

    /**
     * From P the long code also carries the major part; older releases only have the int code.
     */
    fun getVersionCode(): Long {
        val ctx = AppContext.instance.getContext()
        val pkgInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkgInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pkgInfo.versionCode.toLong()
        }
    }

    fun getVersionCodeText(): String = getVersionCode().toString()
    fun getOsName(): String = "Android"
    fun getOsRelease(): String = Build.VERSION.RELEASE
    @JvmStatic
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    fun getDoubleTapTimeout(): Long = ViewConfiguration.getDoubleTapTimeout().toLong()
    /**
     * Whether the renderer checks that a GL context is current before it draws.
     */
    @JvmStatic
    fun tracksGlContext(): Boolean = true

    @JvmStatic
    fun getTouchSlop(): Int =
        ViewConfiguration.get(AppContext.instance.getContext()).scaledTouchSlop

    @JvmStatic
    fun getDensity(): Float {
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER


        val metrics = AppContext.instance.getContext().resources.displayMetrics
        // Mi A1 devices get a fixed density instead of the reported one; the model match ignores
        // case.
        if (xiaomi && Devices.xiaomi) {
            if ("Mi A1".equals(model, true)) {
                return 2.51875f
            }
        }
        return metrics.density
    }

    /**
     * Density times 160, truncated: 2.75 gives 440, and the Mi A1 value gives 403.
     */
    @JvmStatic
    fun getDpi(): Int = (getDensity() * 160f).toInt()

    fun getFreeMemory(): Long = Runtime.getRuntime().freeMemory()
    fun getTotalMemory(): Long = Runtime.getRuntime().totalMemory()
    fun getMaxMemory(): Long = Runtime.getRuntime().maxMemory()
    @JvmStatic
    fun getMemoryInfo(): String {
        val header = "Memory..."
        val available = "Available: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB"
        val consumed = "Consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB"
        val free = "Free: " + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1048576L + "MB"
        val runtimeFree = "Runtime.getRuntime().freeMemory(): " + Runtime.getRuntime().freeMemory() / 1048576L + "MB"
        return "$header\n\t$available\n\t$consumed\n\t$free\n\t$runtimeFree"
    }

    /** The memory report, as the debug menu's "dump memory" logs it. */
    @JvmStatic
    fun dumpInfo(): String = getMemoryInfo()

    fun collectGarbage() {
        // gc() is only a request; the runtime may not collect.
        Runtime.getRuntime().gc()
        App.getBackgroundThread().post {
            Toast.makeText(AppContext.instance.getContext(), "Garbage collected", Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // Needed because the activity is started from the application context, not an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(url)
        try {
            AppContext.instance.getContext().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log2.logSevere(e)
        }
    }

    fun alwaysTrue(): Boolean = true
    fun alwaysFalse(): Boolean = false

    /**
     * Always false.
     */
    fun isNotTrue(): Boolean = !alwaysTrue()

    /**
     * Debug overrides consulted when choosing the layout tier.
     */
    @JvmField
    var overrideA = false
    @JvmField
    var overrideB = false

    fun isOverrideA(): Boolean = overrideA
    fun isOverrideB(): Boolean = overrideB

    /**
     * True only when neither override is set; the layout tier then uses scale 460.
     */
    fun isNotOverridden(): Boolean = !overrideA && !overrideB

    /**
     * Whether the screen's size has been read (it is read once and kept).
     */
    fun isLoaded(): Boolean = widthLazy.isInitialized() && heightLazy.isInitialized()

    /**
     * Reads the screen's size now.
     */
    fun load() {
        width
        height
    }

    /**
     * Colours a colour transform: the 0xRRGGBB multipliers and the alpha.
     */
    fun setColor(transform: FloatArray, color: Int, alpha: Float) {
        ColorTransformUtil.setColorAndAlpha(transform, color, alpha)
    }

    /**
     * The weather report button stands on the phone and tablet screens, not on a TV.
     */
    val isWeatherReportAvailable: Boolean
        get() = isMobileDevice()

    val platformName: String
        get() = "Android"

    val screenWidth: Int
        get() = width

    val screenHeight: Int
        get() = height

    /**
     * The screen's density scale, as getDpiScale().
     */
    fun getScale(): Float = getDpiScale()
}
