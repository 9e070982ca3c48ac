package yo.activity

import alarm.AlarmWakeLock
import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import app.host.YoHost
import app.activity.BaseHostActivity
import app.state.Devices
import app.log.Logger
import text.StringUtils
import input.AndroidKeyboardEvent
import location.LocationFeature
import app.debug.BaseAlarmFragment
import app.debug.ConfigurationChangeEvent
import app.debug.ActivityEvent
import app.debug.MainFragment
import main.WindowParamsCompat
import location.onboarding.LocationOnboardingController
import locationpermission.LocationPermissions
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import permission.ui.PermissionUiController
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiKeyEvent
import screen.ScreenFlags
import app.common.DebugFlags
import app.common.Log2
import app.display.DisplayUtils
import util.IntentUtils
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.TvRootFragment

/**
 * Hosts the app's start fragment in the view with id R.id.dock. A second copy of this activity
 * opened inside an existing task does not show anything; it finishes and restarts itself as the
 * single root of a fresh task.
 */
class MainActivity : BaseHostActivity<Fragment>(YoHost.getInstance().launchListener, R.id.dock) {
    var onConfigurationChangeSignal = Signal<ConfigurationChangeEvent>()
    val onActivityEvent = Signal<ActivityEvent>()
    val configurationEvents: Signal<ConfigurationChangeEvent>
        get() = onConfigurationChangeSignal
    private val onResumeSignal = Signal<Any?>()
    private val onPauseSignal = Signal<Any?>()
    private val permissionHelper = PermissionUiController(this)
    private var onboardingController: LocationOnboardingController? = null
    var onKeyDownSignal = Signal<PixiKeyEvent>()
    private var isDestroyed = false
    private var isRedundantInstance = false
    private var paused = true
    private val wakeLock = AlarmWakeLock.instance

    init {
        // Runs for every instance before onPreCreate, so the base class never uses its default
        // mode for this activity.
        immersiveEnabled = false
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onPreCreate(savedInstanceState: Bundle?) {
        if (Devices.isTv) {
            setTheme(R.style.YoTvTheme)
        }

        // Runs before the task-root check, so even a redundant instance passes its intent through
        // here.
        handleIntent(this.intent)

        if (DisplayUtils.isEdgeToEdgeEnabled(this)) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Below API 30 (R), the legacy system UI visibility flags are still needed so the
            // content lays out behind the system bars. The newer decor-fits call alone does not
            // cover those versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                // Immersive mode is ORed onto the layout flags set just above, so it keeps them
                // instead of replacing them.
                if (YoModel.toForceFullScreenActivities) {
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
                }
            }
            window.statusBarColor = Color.TRANSPARENT
            // Display cutout modes only exist from API 28 (P). With SHORT_EDGES, content can
            // extend into a notch on the short edges of the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowParamsCompat.setLayoutInDisplayCutoutMode(
                    window.attributes,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                )
            }
        }

        val isTaskRoot = this.isTaskRoot
        // The action string must match exactly, since it decides both the early return and the
        // wake lock below.
        val isActionAlarm = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == intent.action

        // An instance that is not the task root is marked redundant. createFragment then returns
        // null for it, and onPreDestroy does not reset isNotRunning.
        if (!isTaskRoot) {
            this.isRedundantInstance = true
            // An alarm launch that is not the task root is left running as it is: it is not
            // finished or relaunched, and no wake lock is taken.
            if (isActionAlarm) {
                return
            }
            Logger.log("MainActivity.doBeforeCreate(): + $intent")
            Logger.log("MainActivity.doBeforeCreate(): finishing ... ")

            val data = this.intent.data
            data?.let {
                try {
                    // The read grant is attempted before finish(). A failure is reported, but the
                    // relaunch still goes ahead.
                    grantUriPermission(this.packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                    e.printStackTrace()
                    CrashReporter.report(e)
                }
            }
            this.finish()
            val newIntent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK removes the existing task's activities, so the new instance becomes the
            // root. Only the extras are copied across; the intent's data and action are not.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            IntentUtils.copyExtras(intent, newIntent)
            this.startActivity(newIntent)
            return
        }

        // Only a task-root instance marks the app as running. It is set back to true in
        // onPreDestroy.
        isNotRunning = false

        // A task-root alarm launch turns the screen on, shows over the lock screen and holds the
        // wake lock until releaseAlarmWakeLock or destroy.
        if (isActionAlarm) {
            acquireAlarmWakeLock()
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        this.setContentView(R.layout.main_activity)

        Logger.debug("MainActivity", "doCreate: ourInstanceCounter=$instanceCounter")
        // This counter is shared by all instances and is decremented in onPreDestroy. At zero, no
        // live instance should still hold the wake lock.
        instanceCounter++

        if (DebugFlags.isDevBuild && this.intent.getBooleanExtra("TESTER_DC_ENABLED", false)) {
            Logger.info("MainActivity", "doCreate: TESTER_DC_ENABLED!")
            DebugFlags.isDcEnabled = true
            Logger.enabled = true
        }
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment? {
        // A redundant instance has already called finish(), so it gets no fragment.
        if (isRedundantInstance) {
            return null
        }

        val fragment = this.createStartFragment()
        Log2.info("MainActivity", "doCreateFragment: $fragment")

        return fragment
    }

    override fun onPreDestroy() {
        Logger.info("MainActivity", "doDestroy: ourInstanceCounter=$instanceCounter")
        instanceCounter--

        if (wakeLock.isHeld()) {
            wakeLock.release()
        }

        // After the release above this check should never fire. It catches the lock still being
        // held once the last instance is gone: it crashes debug builds and is only reported in
        // release builds.
        if (instanceCounter == 0 && wakeLock.isHeld()) {
            if (DebugFlags.isDebug) {
                throw IllegalStateException("Wake lock NOT released")
            } else {
                CrashReporter.report(IllegalStateException("Wake lock NOT released"))
            }
        }

        this.isDestroyed = true
        // A redundant instance never set isNotRunning to false, so it must not reset it either.
        if (!isRedundantInstance) isNotRunning = true
        this.disposeOnboarding()
    }

    private fun disposeOnboarding() {
        this.onboardingController?.dispose()
        this.onboardingController = null
    }

    private fun handleIntent(intent: Intent?) {
    }

    fun acquireAlarmWakeLock() {
        ScreenFlags.turnScreenOn(this)
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON and 1 is
        // FLAG_ALLOW_LOCK_WHILE_SCREEN_ON. releaseAlarmWakeLock clears the same flags.
        this.window.addFlags(128)
        ScreenFlags.showWhenLocked(this)
        ScreenFlags.dismissKeyguard(this)
        this.window.addFlags(1)
        wakeLock.acquire()
    }

    fun finishOrBack() {
        // While paused, the default back handling is skipped and the activity is finished
        // directly.
        if (this.paused) {
            this.finish()
        } else {
            super.onBackPressed()
        }
    }

    fun releaseAlarmWakeLock() {
        Logger.log("$this.releaseAlarmWakeLock()")
        ScreenFlags.cancelTurnScreenOn(this)
        this.window.clearFlags(128)
        ScreenFlags.cancelShowWhenLocked(this)
        ScreenFlags.cancelDismissKeyguard(this)
        this.window.clearFlags(1)
        wakeLock.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log("MainActivity.onActivityResult(), requestCode=$requestCode")
    }

    private fun getAlarmFragment(): BaseAlarmFragment? {
        // Returns null once the activity is destroyed. The cast assumes the current fragment is a
        // BaseAlarmFragment or null.
        return if (this.isDestroyed) null else fragment as BaseAlarmFragment?
    }

    override fun onBackPressed() {
        val onboardingController = this.onboardingController
        // Onboarding gets the first chance to consume back. If it does not consume it, the normal
        // handling runs.
        if (onboardingController == null || !onboardingController.onBackPressed()) {
            if (this.fragment == null) {
                return
            }
            var isHandled = false
            if (this.fragment is MainFragment) {
                val alarmFragment = getAlarmFragment()
                // Back counts as handled when the fragment chooses to show a prompt, and then the
                // activity stays open.
                isHandled = alarmFragment != null && alarmFragment.onBackPressed()
            }
            if (!isHandled) {
                this.finishOrBack()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.onConfigurationChangeSignal.dispatch(ConfigurationChangeEvent(newConfig))
        onActivityEvent.dispatch(ActivityEvent(ActivityEvent.CONFIGURATION_CHANGE))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        this.onKeyDownSignal.dispatch(AndroidKeyboardEvent(keyEvent, keyEvent.downTime))
        return super.onKeyDown(keyCode, keyEvent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (this.fragment != null && this.fragment is BaseAlarmFragment) {
            val alarmFragment = getAlarmFragment()

            // The alarm intent is only forwarded when the fragment is still attached to an
            // activity.
            if (alarmFragment?.activity != null) {
                getAlarmFragment()?.onAlarmIntent(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        this.paused = true
        this.onPauseSignal.dispatch(null)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (this.fragment != null && this.fragment is BaseAlarmFragment) {
            getAlarmFragment()?.refresh()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Results whose request code was registered with permissionHelper are handled there and
        // not passed to super.
        if (permissionHelper.hasCallback(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        super.onRestart()
        Logger.log("MainActivity.onRestart()")
    }

    override fun onResume() {
        super.onResume()
        // onResume can run again without an onPause in between. This guard makes sure
        // onResumeSignal fires only once per pause.
        if (!this.paused) {
            return
        }
        this.paused = false
        this.onResumeSignal.dispatch(null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (this.fragment is BaseAlarmFragment) {
            getAlarmFragment()?.onAlarmState(hasFocus)
        }
    }

    private fun replaceWithMainFragment() {
        replaceFragment(MainFragment())
    }

    private fun createStartFragment(): Fragment {
        if (Devices.isTv) {
            return TvRootFragment()
        }

        val locationManager = YoModel.locationManager
        val isGeneralLocationOnboardingSeen = GeneralSettings.isLocationOnboardingSeen

        // Location onboarding is shown only if it has not been seen yet, permission is missing
        // (before API 23 it always counts as missing), location is available, the remote flag is
        // on, and no fixed home is set.
        var isLocationOnboardingEnabled = !isGeneralLocationOnboardingSeen &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !LocationPermissions.isGranted()) &&
            LocationFeature.isAvailable() && YoModel.remoteConfig.getBoolean("location_onboarding") &&
            locationManager.fixedHomeId == null

        if (!locationManager.isFixedHomeDefined && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && YoRemoteConfig.wasDownloaded()) {
            Analytics2.logEvent("onboarding_perms_rcd", null)
        }

        if (isLocationOnboardingEnabled) {
            val controller = LocationOnboardingController(this)
            // A freshly created controller is not started yet.
            StringUtils.check(!controller.isStarted(), "Already started")
            controller.finishSignal.once(object : EventListener<Boolean?> {
                override fun onEvent(value: Boolean?) {
                    // When onboarding finishes, the main fragment replaces the onboarding fragment
                    // and the controller is disposed. onFpe registers the listener once.
                    this@MainActivity.replaceWithMainFragment()
                    this@MainActivity.disposeOnboarding()
                }
            })
            val fragment = controller.createFragment()
            this.onboardingController = controller
            // The seen flag is stored before the controller starts, so onboarding is not offered
            // again even if this launch is cut short.
            GeneralSettings.isLocationOnboardingSeen = true
            controller.start()
            return fragment
        }

        return MainFragment()
    }


    fun getOnboardingController(): LocationOnboardingController? {
        return this.onboardingController
    }

    fun getPermissionHelper(): PermissionUiController {
        return this.permissionHelper
    }

    val isWakeLockHeld: Boolean
        get() = this.wakeLock.isHeld()

    val isPaused: Boolean
        get() = this.paused

    companion object {
        @JvmStatic
        private var instanceCounter = 0
        @JvmStatic
        private var isNotRunning = true

        init {
            // Runs once when the class is first loaded, before any instance inflates vector
            // drawables.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
