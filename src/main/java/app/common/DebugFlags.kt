package app.common

import app.diagnostics.Analytics2
import java.util.HashMap

/**
 * Global debug flags and settings.
 */
object DebugFlags {
    @JvmField
    var isDebug: Boolean = false
    var debug: Boolean by ::isDebug
    var debugMode: Boolean by ::isDebug
    var enabled: Boolean by ::isDebug
    @set:JvmName("setIsDebugMode")
    var isDebugMode: Boolean by ::isDebug
    @set:JvmName("setIsEnabled")
    var isEnabled: Boolean by ::isDebug
    var isDevMode: Boolean by ::isDebug
    /** The app was built for debugging. */
    val isDebugBuild: Boolean
        get() = isDebug
    @JvmField
    var verboseLog: Boolean = false
    var verbose: Boolean by ::verboseLog
    var isVerboseLog: Boolean by ::verboseLog
    var verboseLogs: Boolean by ::verboseLog
    @JvmField
    var assertsEnabled: Boolean = false
    var checksEnabled: Boolean by ::assertsEnabled
    @JvmField
    var trackingEnabled: Boolean = false
    @JvmField
    var reportErrors: Boolean = false
    @JvmField
    var verboseNetwork: Boolean = false
    @JvmField
    var verboseTasks: Boolean = false
    @JvmField
    var silent: Boolean = false
    @JvmField
    var sessionStarted: Boolean = false
    @JvmField
    var sessionClosed: Boolean = false
    @JvmField
    var sessionActive: Boolean = false
    @JvmField
    var offlineMode: Boolean = false
    /**
     * These start at -1 until assigned.
     */
    @JvmField
    var lastWidth: Int = -1
    @JvmField
    var lastHeight: Int = -1
    @JvmField
    var lastOrientation: Int = -1
    @JvmField
    var density: Float = 1.0f
    /**
     * Callers divide time and animation speed by these, so values above 1 slow everything down.
     */
    val timeScale: Float get() = density
    val timeSpeed: Float get() = density
    val timeDivider: Float get() = density
    val speedDivisor: Float get() = density
    val slowMotionFactor: Float get() = density
    val animationSlowdown: Float get() = density
    val fpsScale: Float get() = density
    val scale: Float get() = density
    /**
     * Frame clock speed: 2 runs the clock twice as fast.
     */
    @JvmField
    var speed: Float = 1f
    @JvmField
    var sendEnabled: Boolean = false
    @JvmField
    var packageName: String = "rs.ads"
    var timestamp: Long = 0

    @JvmField
    var beta: Boolean = false
    var isBeta: Boolean by ::beta

    @JvmField
    var testMode: Boolean = false
    var isTest: Boolean by ::testMode
    var isTestMode: Boolean by ::testMode
    var testing: Boolean by ::testMode
    @set:JvmName("setIsTesting")
    var isTesting: Boolean by ::testMode

    /** A demonstration run: content that depends on the place (a country's flag) shows its default. */
    @JvmField
    var isDemoMode: Boolean = false

    @JvmField
    var isDeveloper: Boolean = false
    var developer: Boolean by ::isDeveloper
    var isDeveloperMode: Boolean by ::isDeveloper

    // GL surface switches: keep the EGL context over a pause, hold the real GLSurfaceView pause
    // until the renderer has paused, and let the scale gesture start with a double tap.
    @JvmField var isPreserveEglContext = false
    @JvmField var isPauseBlocked = false
    @JvmField var isQuickScaleAllowed = true

    // Keeps the ongoing notification off.
    @JvmField var disabled = false
    // Keeps the current landscape when the location changes.
    @JvmField var isNoLandscapeSwitch = false
    // HUD layout switches: a square stage (height = width), the tablet landscape pulled 400 dp up
    // while the HUD is hidden, extra space above the phone HUD's status area, the TV snooze and
    // more buttons on tablets.
    @JvmField var isSquareStage = false
    @JvmField var extraOffset = false
    @JvmField var isExtraTopOffset = false
    @JvmField var snoozeEnabled = false
    // Leaves the tiles without focus skins.
    @JvmField var focusSkinsDisabled = false
    // Draws the wait areas' debug marks.
    @JvmField var showMarks = false
    // The GL surface's size, -1 for no override; GL debug flags on the surface.
    @JvmField var surfaceWidth = -1
    @JvmField var surfaceHeight = -1
    @JvmField var glDebug = false
    // The poster part always shows the sixth poster.
    @JvmField var useFixedPoster = false

    // Switches that only a debug session turns on
    @JvmField var ads = false
    @JvmField var allowMissing = false
    @JvmField var checkGl = false
    @JvmField var debugRespawn = false
    @JvmField var disableSmoke = false
    @JvmField var interactiveEnabled = false
    @JvmField var isLandscapeDebug = false
    @JvmField var isLocal = false
    @JvmField var isScreenshotMode = false
    @JvmField var isSignInSupported = false
    @JvmField var isStoreShotsEnabled = false
    @JvmField var isVideoCaptureEnabled = false

    /** Store screenshots or video capture is on. */
    val isCaptureEnabled: Boolean
        get() = isStoreShotsEnabled || isVideoCaptureEnabled
    @JvmField var isVideoMode = false
    @JvmField var simulateFailures = false
    @JvmField var trackTasks = false
    /** Logs each file download's progress. */
    @JvmField var downloads = false
    /** Whether the remote config service is used. */
    @JvmField var remoteConfig = true
    @JvmField var useDebugColor = false
    @JvmField var extraDebug = false
    @JvmField var isDcEnabled = false
    @JvmField var isDevBuild = false
    @JvmField var loadTaskCount = 0L
    @JvmField var pendingCount = 0
    @JvmField var hideHud = false
    @JvmField var cleanScreen = false
    @JvmField var debugToasts = false
    @JvmField var debugPhotoScale = false
    @JvmField var debugManifestCheck = false
    @JvmField var manifestCheckEnabled = false
    @JvmField var showSeasonOverride = false
    @JvmField var showAdvanced = false
    @JvmField var isServerDebug = false
    @JvmField var pressedDebug = false
    @JvmField var fakeRewardedVideo = false
    @JvmField var fastTimer = false
    @JvmField var shortBackoff = false
    @JvmField var logFirebaseToken = false
    @JvmField var oceanDisabled = false
    @JvmField var adsDisabled = false
    @JvmField var monetizationDisabled = false
    @JvmField var skipSideSwap = false
    @JvmField var skipSideSwapCheck = false
    @JvmField var skipStorageCheck = false
    @JvmField var checkDuplicates = false
    @JvmField var throwOnError = false
    @JvmField var useObjectTag = false
    @JvmField var strictChecks = false

    @JvmStatic
    fun report(action: String, label: String?) = reportAssertLabel(action, label)

    @JvmStatic
    fun reportError(action: String, label: String?) = reportAssertLabel(action, label)

    @JvmStatic
    fun reportAssert(action: String) {
        reportAssertLabel(action, null)
    }

    @JvmStatic
    fun reportAssertLabel(action: String, label: String?) {
        // A null label shows as "null" in the log line but is sent to analytics as an empty
        // string.
        Log2.logSevere("analyticsAssert(), action=$action, label...\n$label")
        val params: MutableMap<String, String> = HashMap<String, String>()
        params.put("action", action)
        params.put("label", label ?: "")
        // Event name differs from Log2.reportAssert's "assert", and "label" is always present
        // here.
        Analytics2.logEvent("mpassert", params)
    }

    @JvmStatic
    fun logWarning(text: String) = Log2.warning(text)

    @JvmStatic
    fun logError(text: String, details: String) = Log2.error("$text\n$details")
}
