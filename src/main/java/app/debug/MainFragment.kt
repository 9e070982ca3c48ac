/*
 * Hosts the main screen. onCreateView builds the controllers and a MainWindow (win) whose GL
 * renderer draws the landscape, then waits for win.onContentReady to call afterAppReady. Until
 * then, incoming intents, activity results, alarms and launch parameters wait in pending fields,
 * and afterAppReady, onResume and refresh replay them. Native activities start through
 * activityResultController under fixed request codes. Each open/close pair keeps childWindowCount
 * in step, so the app-level pause and resume (markAppPaused, markAppResumed) reach the window only
 * when no native window is over it. Renderer work is posted to win.glThreadController and
 * main-thread work to AppContext.mainThread; most deferred callbacks check isDisposed() first.
 */
package app.debug

import alarms.AlarmInstance
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.Toast
import bundle.BundleConverter
import androidutil.RsAndroidUtil
import android.speech.RecognizerIntent
import toast.ToastUtil
import app.landscape.organizer2.PreloadTask
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.appcenter.AppCenterSetup
import appcore.AppReviewService
import core.DeviceProfile
import com.android.deskclock.YoAlarmInitReceiver
import contentfile.ContentFileInfo
import contentfile.ContentFiles
import app.state.Devices
import app.dialogs.RateDialogController
import appupdate.UpdateInfo
import app.dialogs.IncompatibleDialogs
import app.dialogs.UninstallDialogs
import app.ads.AndroidGdprController
import app.guide.StartupGuideController
import app.guide.NewLandscapesGuide
import help.HelpController
import app.host.BackgroundLocationDialog
import app.host.YoHost
import app.locale.Localizer
import locationpermission.LocationPermissions
import locationsearch.LocationSearchResult
import app.landscape.migration.LandscapeMigrationTask
import yo.wallpaper2.FeatureFlags
import yo.host.ui.landscape.PritaVanFragment as OrganizerFragment
import overlay.OverlayController
import permission.StoragePermissions
import permission.ui.PermissionUiController
import permission.ui.StoragePermissionWizard
import app.radar.fragment.RadarFragment
import renderer.FpsViewController
import app.report.ReportWeatherDialogFragment
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.FileText
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.task.ThreadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.DelayTask
import runtime.Action
import app.log.Logger
import runtime.RuntimeFlags
import sale.SaleLauncher
import rs.lib.mp.event.Signal
import splash.SplashFadeOut
import app.globals.AppServices
import app.globals.SafStorage
import app.menu.PermissionCallback
import app.menu.StorageAccessReason
import viewmodel.ToastState
import app.data.result.ActivityRequest
import app.sound.TimeFormat
import app.sound.DelayTimer
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.R
import yo.app.view.ads.ExitAdController
import yo.host.service.OngoingNotificationService
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.landscape.PritaVanFragment
import yo.host.ui.options.AboutActivity
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.host.worker.RuConfigDownloadWorker
import yo.lib.android.view.ProgressView
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.Edition
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.radar.RadarActivity
import yo.skyeraser.activity.SkyEraserActivity
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import app.common.AppContext
import app.common.Log2
import app.core.AnalyticsCategory
import app.common.DebugFlags
import app.display.DisplayUtils2
import app.common.Task2
import app.landscape.importer2.LandscapeImportTask
import app.menu.ActivityResultController
import app.menu.LocationPermissionCallback
import app.data.result.PermissionDialogRequest
import app.permissions.PermissionUtils
import rs.lib.mp.task.TaskBuilder

/**
 * The overrides onAlarmIntent, onAlarmState, refresh and onBackPressed are declared by its
 * supertypes. The disposed flag it reads through isDisposed() is set in onDestroyView and
 * onDestroy. The paused flag is seeded in onCreate from a MainActivity host and then set by
 * onPause and onResume.
 */
class MainFragment : BaseAlarmFragment() {
    /**
     * True when a recreated fragment finds a location search fragment already attached. onCreate
     * hides that fragment, and onStartAfterAppReady rebinds its listeners, shows it again and
     * clears this flag.
     */
    private var pendingLocationSearch = false
    /**
     * Built in onCreateView with a 5000 ms delay and started in afterAppReady. Each tick calls
     * updateSystemUi, and every GL-surface touch after app ready restarts it, so the system UI
     * flags are reapplied five seconds after the last touch.
     */
    private lateinit var hideSystemUiTimer: DelayTimer
    /**
     * Open task of the last imported landscape, written through landscapeLoadTask. A new import
     * cancels it if it is still running, and onDestroyView cancels a running one and sets the
     * field to null.
     */
    internal var landscapeView: OpenLandscapeTask? = null
    /**
     * Main-thread only: both getMainLocation and setMainLocation assert it. Set in afterAppReady,
     * after location changes through MainLocationInfoAction, and again in onDestroyView, so
     * getMainLocation throws before the first afterAppReady.
     */
    private var mainLocationInfo: LocationInfo? = null
    /**
     * Set by showReportWeatherDialog and cleared in onReportWeatherDialogDismissed. Only one
     * report dialog is shown at a time; a second request is logged and ignored.
     */
    private var isReportWeatherDialogOpen = false
    private lateinit var progressView: ProgressView
    /**
     * The alarm that started before app ready. afterAppReady hands it to the alarm controller and
     * clears it, and onStop drops it. Only the latest alarm is kept.
     */
    private var pendingAlarm: AlarmInstance? = null
    /**
     * The guide dialog currently shown. A new guide dismisses the old one first, and the dismiss
     * listener sets this back to null.
     */
    private var backgroundLocationGuide: BackgroundLocationDialog? = null
    private lateinit var appReviewService: AppReviewService
    /**
     * This and the other lateinit controllers are assigned in onCreateView after its init-error
     * checks. When onCreateView returns early they stay unset and reading them throws
     * UninitializedPropertyAccessException. onPause, onResume, onStart, onStop and onDestroyView
     * therefore test ::win.isInitialized before touching the window.
     */
    lateinit var pritaVanController: PritaVanController
        private set
    lateinit var landscapeCardController: LandscapeCardController
        private set
    lateinit var activityResultController: ActivityResultController
        private set
    /**
     * Created in onCreateView for every store but one, so on that store deep-link intents are
     * matched but not acted on. Disposed and set to null in onDestroyView.
     */
    private var deepLinkController: DeepLinkController? = null
    lateinit var overflowMenuController: OverflowMenuController
        private set
    lateinit var shareController: ShareController
        private set
    lateinit var fiveStarDialogController: RateDialogController
        private set
    private lateinit var fpsViewController: FpsViewController
    /**
     * Created only for the same stores as deepLinkController. Indexing starts in
     * onStartAfterAppReady and stops in onStopAfterAppReady; onDestroyView disposes it.
     */
    private var appIndexController: AppIndexController? = null
    /**
     * Exists only when YoModel.isAlarmClockSupported. Every use goes through ?., so alarm handling
     * is skipped when it is absent.
     */
    private var alarmController: MainAlarmController? = null
    /**
     * Gets every intent that afterAppReadyHandleIntent routes, and the launch stats from
     * afterAppReady. Released in onDestroyView.
     */
    private lateinit var statisticsController: ReferrerAnalyticsTracker
    private lateinit var helpController: HelpController
    private var overlayController: OverlayController? = null
    lateinit var backStackController: BackStackController
        private set
    lateinit var exitAdController: ExitAdController
        private set
    /**
     * Created and started in afterAppReady only for the free edition. openSubscriptionActivity and
     * checkBillingAndPendingActions read it through checkNotNull, so they throw when it is absent.
     */
    private var subscriptionController: SubscriptionController? = null
    /**
     * Created in onCreateView for one store, or for any non-debug build. It runs the update
     * sessions started by runMainAction, handleIntent and afterAppReady, and takes the result of
     * request code 18.
     */
    var appUpdateController: AppUpdateController? = null
        private set
    /**
     * Runs the runtime permission requests: code 2 for requestPermissionsWithCallback and 3 for
     * storage. onRequestPermissionsResult forwards only the codes it has a callback for.
     */
    lateinit var permissionUiController: PermissionUiController
        private set
    private var appCenterSetup: AppCenterSetup? = null
    lateinit var testController: TestController
        private set
    /**
     * The pending five-second DelayTask. It is non-null only while a check is waiting, and is
     * cleared when the check fires or is cancelled.
     */
    private var validateNotificationTask: Task? = null
    /**
     * This and the other testing flags are read from launch-intent extras in onCreateView. They
     * are acted on only in startTestingActions, which afterAppReady runs when
     * DebugFlags.isTesting.
     */
    private var testingWidgets = false
    private var testingSubscriptions = false
    /**
     * Dispatched after an orientation change, once the view has been laid out at a new width, and
     * also by applyOrientation.
     */
    val onOrientationChange = Signal<Any>()
    /**
     * Assigned in onCreateView after the init checks and after the first handleIntent. Code that
     * can run without it tests ::win.isInitialized.
     */
    lateinit var win: MainWindow
    private var testingSale = false
    /**
     * The main_content layout that holds the GL surface. updateSystemUi writes its
     * systemUiVisibility, and the TV branch builds its insets controller on it.
     */
    private lateinit var mainContentLayout: RelativeLayout
    private var testingLandscapeCard = false
    /**
     * Launch parameters from an intent that arrived in onAlarmIntent. handleLaunchParams consumes
     * them on the next checkBillingAndPendingActions, which runs from onResume after app ready, or
     * from afterAppReady when the fragment is not paused.
     */
    private var pendingLaunchParams: IntentInputParser? = null
    private var testingWeatherSettings = false
    /**
     * Used only to post the re-creation of the location search after the old fragment has been
     * removed.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    private var testingWithTestController = false
    private var savedInstanceState: Bundle? = null
    private var testingOpenComment = false
    /**
     * True when created without saved state. Only then does onCreateView pass the launch intent to
     * handleIntent, so recreation does not handle the same intent twice. Only a recreated fragment
     * looks for a search fragment to restore.
     */
    private var firstCreate = false
    private var testingAlarm = false
    /**
     * True between onStart and onStop. afterAppReady runs onStartAfterAppReady only if the start
     * already happened, and a search reshow goes ahead only while this is true.
     */
    private var started = false
    private var testingRadar = false
    private var hasWindowFocus = false
    private var testingLocationSearch = false
    /**
     * Set once, in afterAppReady; a second call throws. Until then intents, activity results and
     * alarms are queued, and native windows are only counted.
     */
    private var appReady = false
    private var testingPritaVan = false
    /**
     * Set when addWindowListeners has attached the location and HUD listeners on the GL thread.
     * onDestroyView releases the GL thread controller and removes those listeners only when this
     * is set.
     */
    private var listeningLocationChange = false
    private var testingPritaVanScroll = false
    /**
     * True after refresh and false after onPause. While it is false, handlePendingAction stores
     * its code in pendingRequestCode for refresh to run.
     */
    private var resumed = false
    private var testingEditLandscape = false
    /**
     * Insets from the last window-insets callback. The listener is installed only on
     * full-screen-capable devices; elsewhere this stays null and updateInsetsPadding does nothing.
     */
    private var windowInsets: WindowInsetsCompat? = null
    /**
     * One result that arrived before app ready. A later one overwrites it and logs an error, and
     * afterAppReady replays it with isFirstTime false.
     */
    private var pendingActivityResult: PendingResult? = null
    /**
     * An intent received before app ready, stored only for a MainActivity host. afterAppReady
     * handles it and clears it, and the alarm listener checks it so it does not queue an alarm
     * this intent already carries.
     */
    private var pendingIntent: Intent? = null
    /**
     * Set by onAfterNativeActivityClosed. The next onResume clears it and takes one off
     * childWindowCount, after the markAppResumed check.
     */
    private var childWindowClosing = false
    /**
     * Native windows open over the GL view. onBeforeNativeWindowOpen adds one; a popup close
     * subtracts at once, and an activity close subtracts in the following onResume. Example:
     * opening settings makes it 1, so onPause skips onApplicationPause. The result then marks the
     * window as closing, and onResume skips markAppResumed and brings the count back to 0.
     */
    private var childWindowCount = 0
    /**
     * Counts the onCreateView runs that passed the init checks. Any value above 1 is logged as an
     * error.
     */
    private var createCount = 0
    /**
     * The last orientation seen. onConfigurationChanged and applyOrientation act only when the new
     * value differs.
     */
    private var orientation = 0
    /**
     * Wall-clock time (System.currentTimeMillis) of the last GL-surface touch, set by
     * touchListener.
     */
    var lastTouchTimestamp: Long = 0
        private set

    /** When the user last touched the screen (ms), as the alarm controller reads it. */
    fun getLastTouchTime(): Long = lastTouchTimestamp
    private var pendingShare = false
    /**
     * Action code waiting for refresh; -1 means none. A deferred resultCode of -1 therefore looks
     * like no action and is not run.
     */
    private var pendingRequestCode = -1

    /**
     * Registered in onStart and removed in onStop when the alarm clock is supported. It takes a
     * wake lock if MainActivity holds none. When the app is ready it passes the alarm straight on;
     * otherwise it keeps the alarm in pendingAlarm, unless the pending intent is itself an
     * alarm-triggered intent that afterAppReady will handle.
     */
    private val alarmStartedListener = object : EventListener<AlarmInstance> {
        override fun onEvent(value: AlarmInstance?) {
            // A null value makes this cast throw.
            val alarm = value as AlarmInstance
            Log2.info("MainFragment", String.format("onAlarmStarted id=%d, appReady=%b", alarm.id, isAppReady()))
            val activity = requireActivity()
            if (activity is MainActivity) {
                if (!activity.isWakeLockHeld) {
                    activity.acquireAlarmWakeLock()
                }
            }
            if (isAppReady()) {
                alarmController?.handleAlarmInstance(alarm)
                return
            }
            // afterAppReadyHandleIntent will route this pending intent to handleAlarmIntent, so
            // the alarm is not queued a second time.
            if (pendingIntent != null) {
                if (pendingIntent?.action == "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED") {
                    return
                }
            }
            Logger.info("MainFragment", "onAlarmStarted: setting as pending")
            pendingAlarm = alarm
        }
    }

    /**
     * Added to win.onLandscapeReady in onCreateView and removed in onDestroyView. The ready
     * landscape fades the splash out.
     */
    private val splashListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            hideSplashView()
        }
    }

    /**
     * Fires on win.onContentReady. afterAppReady runs first; then ReloadMainScreenTask goes to the
     * GL thread, where addWindowListeners subscribes to location changes and to the HUD long
     * press.
     */
    private val appReadyListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            afterAppReady()
            win.glThreadController.post(ReloadMainScreenTask(this@MainFragment))
        }
    }

    /**
     * Opens the debug panel on a HUD long press only when the inspector flag is on and the panel
     * is closed, and marks the event consumed in that case.
     */
    private val hudLongPressListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val event = value as Event
            val debugPanel = win.renderer.screen.debugPanel
            if (RuntimeFlags.isInspectorEnabled && !debugPanel.isOpen()) {
                debugPanel.open()
                event.consumed = true
            }
        }
    }

    /**
     * Listener for request code 22 (openPhotoInSkyEraser and the landscape editor). results[0] is
     * the Boolean that handleActivityResult passes in as isFirstTime. Only when it is true does
     * the native-window count close; the photo result is applied either way.
     */
    private val skyEraserResultListener = object : EventListener<ActivityResultController.ActivityResult?> {
        override fun onEvent(value: ActivityResultController.ActivityResult?) {
            val result = value as ActivityResultController.ActivityResult
            val isAfterNativeWindow = result.results[0] as Boolean
            Logger.log("onSkyEraserResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            onPhotoLandscapeResult(result.resultCode, result.data)
        }
    }

    /**
     * Request code 23 (openSubscriptionActivity). It closes the native-window count opened there,
     * whatever the result.
     */
    private val subscriptionResultListener = object : EventListener<ActivityResultController.ActivityResult?> {
        override fun onEvent(value: ActivityResultController.ActivityResult?) {
            value as ActivityResultController.ActivityResult
            onAfterNativeActivityClosed()
        }
    }

    private val noOpObjectListener = NoOpObjectListener()

    /**
     * Relays each MainActivity activity event to the window. Attached in onCreateView and detached
     * in onDestroyView.
     */
    private val activityEventListener = object : EventListener<ActivityEvent> {
        override fun onEvent(value: ActivityEvent?) {
            win.onActivityEvent()
        }
    }

    /**
     * Attached to the GL surface in afterAppReady and removed in onDestroyView, so the timer
     * restart runs only after app ready. The timestamp is updated on every touch event.
     */
    private val touchListener = object : EventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent?) {
            if (isAppReady()) {
                // restart the countdown that hides the system ui
                hideSystemUiTimer.stop()
                hideSystemUiTimer.start()
            }
            lastTouchTimestamp = System.currentTimeMillis()
        }
    }

    private val keyListener = View.OnKeyListener { _, _, _ -> false }

    /**
     * Added to YoModel.options.onChange in afterAppReady and removed in onDestroyView only if the
     * app became ready. Any option change reapplies the system UI flags.
     */
    private val optionsChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateSystemUiAfterReady()
        }
    }

    /**
     * Request code 19 (openOptionsActivity). The settings activity's resultCode is used as an
     * action code for runMainAction; for example, 11 opens the report weather dialog. A result
     * usually arrives before the fragment resumes, so the action normally waits in
     * pendingRequestCode for refresh. A live result (results[0] true) also closes the
     * native-window count.
     */
    private val settingsResultListener = object : EventListener<ActivityResultController.ActivityResult?> {
        override fun onEvent(value: ActivityResultController.ActivityResult?) {
            val result = value as ActivityResultController.ActivityResult
            val isAfterNativeWindow = result.results[0] as Boolean
            handlePendingAction(result.resultCode)
            Logger.log("onSettingsActivityResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
        }
    }

    /**
     * The tick of hideSystemUiTimer. It is removed from the timer in onDestroyView.
     */
    private val hideSystemUiTimerListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateSystemUi()
        }
    }

    /**
     * Request code 20, the app settings opened by openActivity id 12. It tells the search
     * controller that the user came back, if a search fragment is attached, without looking at the
     * result.
     */
    private val appSettingsResultListener: EventListener<ActivityResultController.ActivityResult?> =
        object : EventListener<ActivityResultController.ActivityResult?> {
            override fun onEvent(value: ActivityResultController.ActivityResult?) {
                getLocationSearchFragment()?.controller?.onAppSettingsResult()
            }
        }

    /**
     * Selection events from the search controller; onLocationSearchResult does the work.
     */
    private val locationSearchResultListener: EventListener<LocationSearchResult> =
        object : EventListener<LocationSearchResult> {
            override fun onEvent(value: LocationSearchResult?) {
                onLocationSearchResult(value as LocationSearchResult)
            }
        }

    /**
     * Requests the location permissions under permission request code 2. PermissionResultCallback
     * hands the grant result back to the request's own callback.
     */
    private val permissionDialogListener: EventListener<PermissionDialogRequest> =
        object : EventListener<PermissionDialogRequest> {
            override fun onEvent(value: PermissionDialogRequest?) {
                val state = value as PermissionDialogRequest
                requestPermissionsWithCallback(LocationPermissions.getPermissions(), PermissionResultCallback(state))
            }
        }

    /**
     * The search controller asks for a native window by id. Its optional argument map becomes an
     * Android Bundle (null when absent), and openActivity opens the matching activity.
     */
    private val windowTransitionListener: EventListener<ActivityRequest> =
        object : EventListener<ActivityRequest> {
            override fun onEvent(value: ActivityRequest?) {
                val state = value as ActivityRequest
                val args = state.bundle
                val bundle = if (args != null) BundleConverter.toBundle(args.toMap()) else null
                openActivity(bundle, state.code)
            }
        }

    /**
     * Request code 21 (location properties). Only a result Intent with extras is acted on: the
     * location manager is invalidated and reapplied, and the extras go to the search controller
     * only while the search fragment is visible.
     */
    private val locationPropertiesResultListener = object : EventListener<ActivityResultController.ActivityResult?> {
        override fun onEvent(value: ActivityResultController.ActivityResult?) {
            val result = value as ActivityResultController.ActivityResult
            val isAfterNativeWindow = result.results[0] as Boolean
            Logger.log("onLocationPropertiesResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            val data = result.data
            val extras = data?.extras
            if (data != null && extras != null) {
                val locationManager = YoHost.getInstance().model.locationManager
                locationManager.invalidate()
                locationManager.apply()
                val fragment = getLocationSearchFragment()
                if (fragment != null && fragment.isVisible) {
                    fragment.controller.onLocationPropertiesResult(LocationSearchFragment.readResult(extras))
                }
            }
        }
    }

    /**
     * Clears the reference once the guide is dismissed, so the next showBackgroundLocationGuide
     * has nothing to dismiss.
     */
    private val backgroundLocationGuideFinishListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            backgroundLocationGuide = null
        }
    }

    /**
     * These two loggers are subscribed to FilePurgeManager's task queue only in debug builds, from
     * afterAppReady until onDestroyView. They only log.
     */
    private val filePurgeTaskStartLogger = FilePurgeTaskStartLogger()
    private val filePurgeTaskFinishLogger = FilePurgeTaskFinishLogger()

    /**
     * Subscribed through addWindowListeners on the GL thread. Only deltas flagged all or info
     * refresh mainLocationInfo. The refresh is posted to the main thread because setMainLocation
     * asserts that thread.
     */
    private val locationChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val event = value as DeltaEvent
            val delta = event.delta as LocationDelta
            if (delta.all || delta.info) {
                AppContext.mainThread.post(MainLocationInfoAction(this@MainFragment))
            }
        }
    }

    // compares the ongoing notification state with the options a few seconds after start
    private val validateOngoingNotification: (Event?) -> Unit = validate@{ _: Event? ->
        val task = validateNotificationTask ?: return@validate
        // Reaching this point means the field still held the task, so this run consumes it. The
        // field is cleared and the fired task cancelled, which lets a later
        // startValidateNotificationTask start a new check.
        validateNotificationTask = null
        task.cancel()
        // While options are not loaded nothing is compared, and no new check is scheduled.
        if (!YoModel.options.isLoaded) {
            return@validate
        }
        val channelEnabled = DisplayUtils2.isNotificationChannelEnabled(requireContext(), "prima")
        val notificationsEnabled = DisplayUtils2.areNotificationsEnabled(requireContext())
        if (OngoingNotificationService.loggingEnabled) {
            Log2.log(
                "MainFragment.onValidateOngoingNotification(): enabled=" + FeatureFlags.isShowNotification + ", shown="
                        + OngoingNotificationService.running + ", channel=" + channelEnabled + ", notif=" + notificationsEnabled
            )
        }
        // Reported only when the show-notification flag is on and the system notification switch
        // disagrees with whether the service runs. Example: notifications enabled while the
        // service is not running. The channel state is recorded with the report but is not part of
        // the comparison.
        if (FeatureFlags.isShowNotification && notificationsEnabled != OngoingNotificationService.running) {
            CrashReporter.setBool("notificationOptions", FeatureFlags.isShowNotification)
            CrashReporter.setBool("channelEnabled", channelEnabled)
            CrashReporter.setBool("allNotificationsEnabled", notificationsEnabled)
            CrashReporter.report(IllegalStateException("Notification options does NOT meet the actual notification state"))
        }
    }

    /**
     * Holds one activity result that arrived before app ready, for afterAppReady to replay through
     * handleActivityResult.
     */
    inner class PendingResult(
        private val requestCode: Int,
        private val resultCode: Int,
        private val intent: Intent?
    ) {
        fun getIntent(): Intent? {
            return this.intent
        }

        fun getRequestCode(): Int {
            return this.requestCode
        }

        fun getResultCode(): Int {
            return this.resultCode
        }
    }

    /**
     * Cuts the URL just before the character that precedes "landscape.yla", then takes the last
     * path segment. An integer segment returns the cut URL; any other segment returns that segment
     * under a fixed package-style prefix. Examples: "a/b/123/landscape.yla" gives "a/b/123", and
     * "a/b/forest" gives the prefix plus "forest". When there is no segment, the URI is recorded
     * and IllegalStateException thrown.
     */
    private fun normalizeLandscapeId(url: String): String {
        var landscapeId = url
        var index = landscapeId.indexOf("landscape.yla", 0, false)
        if (index != -1) {
            index--
            landscapeId = landscapeId.substring(0, index)
        }
        val lastPathSegment = Uri.parse(landscapeId).lastPathSegment
        if (lastPathSegment == null) {
            CrashReporter.setStringKey("uri", landscapeId)
            throw IllegalStateException("shortId is null")
        }
        return try {
            Integer.parseInt(lastPathSegment)
            landscapeId
        } catch (e: NumberFormatException) {
            "com.yowindow.$lastPathSegment"
        }
    }

    /**
     * Runs once per start: from onStart when the app is already ready, or from afterAppReady when
     * the fragment is already started. A search fragment hidden during recreation is shown again
     * here with new listeners.
     */
    private fun onStartAfterAppReady() {
        Logger.log("MainFragment.onStartAfterAppReady()")
        appIndexController?.startIndexing()
        pritaVanController.onResume()
        if (pendingLocationSearch) {
            val fragment = getLocationSearchFragment()
            if (fragment != null) {
                setLocationSearchListeners(fragment)
                childFragmentManager.beginTransaction().show(fragment).commit()
            }
            pendingLocationSearch = false
        }
    }

    /**
     * Flushes the installed android.net.http.HttpResponseCache, if there is one, through
     * reflection. onPause calls it after app ready. Any failure is reported, not thrown.
     */
    private fun clearHttpResponseCache() {
        try {
            val cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null)
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache)
            }
        } catch (e: Exception) {
            CrashReporter.report(e)
        }
    }

    /**
     * Weather settings result. Any returned data reloads the location manager. resultCode 1 opens
     * the report weather dialog; any other code requests a frame. The system UI flags are
     * reapplied in both cases.
     */
    private fun handleWeatherReportResult(result: ActivityResultController.ActivityResult) {
        if (result.data != null) {
            val locationManager = YoHost.getInstance().model.locationManager
            locationManager.invalidate()
            locationManager.apply()
        }
        if (result.resultCode == 1) {
            showReportWeatherDialog()
        } else {
            win.landscapeView.renderer.requestRender()
        }
        updateSystemUi()
    }

    /**
     * Opens the native window a search controller asked for, after counting it with
     * onBeforeNativeWindowOpen. Id 9 opens location properties (result code 21, needs a Bundle),
     * 12 opens app settings (code 20), and 13 starts free-form speech recognition with a one-shot
     * result listener.
     */
    private fun openActivity(bundle: Bundle?, windowId: Int) {
        if (debug) {
            Logger.log("openActivity()")
        }
        onBeforeNativeWindowOpen()
        when (windowId) {
            9 -> {
                val intent = Intent(requireActivity(), LocationPropertiesActivity::class.java)
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtras(checkNotNull(bundle))
                activityResultController.startFromFragment(21, this, intent)
            }
            12 -> {
                val intent = RsAndroidUtil.createAppSettingsIntent(requireActivity())
                activityResultController.startFromFragment(20, this, intent)
            }
            13 -> {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // The count closes only while the search fragment is still visible. Then, on
                // success, the first recognized string, if any, becomes the search text.
                activityResultController.resultEvent.once(object : EventListener<ActivityResultController.ActivityResult?> {
                    override fun onEvent(value: ActivityResultController.ActivityResult?) {
                        val result = value as ActivityResultController.ActivityResult
                        val fragment = getLocationSearchFragment()
                        Logger.log("After speech recognize, fragment=$fragment, fragment.isVisible=${fragment?.isVisible}")
                        if (fragment != null && fragment.isVisible) {
                            onAfterNativeActivityClosed()
                            if (!result.succeeded) {
                                return
                            }
                            val data = checkNotNull(result.data)
                            val results = data.getStringArrayListExtra("android.speech.extra.RESULTS")
                            if (results != null && !results.isEmpty()) {
                                fragment.controller.setSearchText(results[0])
                            }
                        }
                    }
                })
                activityResultController.startFromFragmentDefault(this, intent)
            }
        }
    }

    /**
     * Shown when the host reports an init exception; onCreateView then returns its bare view with
     * no controllers. OK finishes the activity.
     */
    private fun showBuildErrorDialog(error: Exception) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            """
            ${error.message}
            Probably your Android software was modified
            """.trimIndent()
        )
        builder.setTitle("Skyframe cannot be launched")
        builder.setPositiveButton("OK") { _, _ ->
            requireActivity().finish()
        }
        builder.create().show()
    }

    /**
     * Needs app ready; otherwise it logs an error and returns. It counts the native window, then
     * opens the subscription screen under request code 23, whose listener closes the count.
     */
    private fun openSubscriptionActivity(source: Int) {
        if (!appReady) {
            Log2.error("openSubscriptionActivity() was not called")
            return
        }
        onBeforeNativeWindowOpen()
        checkNotNull(subscriptionController).openSubscription(source, 23)
    }

    /**
     * Tries three intents in turn, each catching ActivityNotFoundException. First the live
     * wallpaper preview for this package's wallpaper component, then the generic chooser, then a
     * vendor-specific action. If all are missing, an error dialog is shown. The first two register
     * a one-shot no-op result listener before starting.
     */
    private fun openLiveWallpaperChooser() {
        val context: Context = requireActivity()
        try {
            val component = ComponentName(context.packageName, "yo.wallpaper.Wallpaper")
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
            activityResultController.resultEvent.once(NoOpEventListener())
            activityResultController.startFromFragmentDefault(this, intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
                activityResultController.resultEvent.once(NoOpStatusListener())
                activityResultController.startFromFragmentDefault(this, intent)
            } catch (e2: ActivityNotFoundException) {
                try {
                    val intent = Intent()
                    intent.action = "com.bn.nook.CHANGE_WALLPAPER"
                    startActivity(intent)
                } catch (e3: ActivityNotFoundException) {
                    val alert = AlertDialog.Builder(context)
                    alert.setMessage("Live wallpaper error")
                    alert.setTitle(":(")
                    alert.create().show()
                }
            }
        }
    }

    /**
     * Runs an action code from the settings result, directly or through refresh. 9 starts an
     * update session whose callback opens the store rate page. 1 opens subscriptions, 5 the debug
     * controller, 10 the rate flow, 7 the live wallpaper, and 8 the consent form when there is a
     * GDPR controller. After the when, 11 opens the report weather dialog; every other code that
     * has not returned early requests a render.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun runMainAction(requestCode: Int) {
        if (requestCode == 9) {
            appUpdateController?.startUpdateSession(0) { _ ->
                YoModelHelper.openStoreRatePage(requireActivity())
            }
            return
        }
        when (requestCode) {
            1 -> openSubscription(0)
            5 -> {
                // When YoModel.isSberDevice, a dialog with TV and UI-mode diagnostics appears
                // before the debug controller opens.
                if (YoModel.isSberDevice) {
                    var info = "Devices.isTv=" + Devices.isTv + "\n"
                    info = info + "RsAndroidUtil.isTv=" + Devices.isTv + "\n"
                    val uiModeManager = requireContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                    info = info + "uiModeManager.currentModeType=" + uiModeManager.currentModeType
                    val dialog = androidx.appcompat.app.AlertDialog.Builder(
                        requireActivity()
                    ).create()
                    dialog.setMessage(info)
                    dialog.show()
                }
                win.debugController.open()
            }
            // Logs a settings action to analytics and stamps rateClickedGmt. Without the
            // five_star_trick remote flag it goes straight to review-or-rate and returns before
            // the render request; with the flag it shows the rate dialog.
            10 -> {
                val params: MutableMap<String, String> = HashMap()
                params["name"] = "settings"
                Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, params)
                GeneralOptions.rateClickedGmt = TimeFormat.now()
                if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                    requestReviewOrRate()
                    return
                }
                fiveStarDialogController.showRateDialog()
            }
            7 -> openLiveWallpaper()
            8 -> {
                val gdprController = YoModel.ad.gdprController as AndroidGdprController?
                gdprController?.showConsentForm(this)
            }
        }
        // Reached by codes 1, 5, 7, 8, 10 (with the trick flag) and by any unmatched code such as
        // 11 or 0.
        if (requestCode == 11) {
            showReportWeatherDialog()
        } else {
            win.landscapeView.renderer.requestRender()
        }
    }

    /**
     * Called on the GL thread through ReloadMainScreenTask after app ready.
     * listeningLocationChange tells onDestroyView that these listeners must be removed.
     */
    internal fun addWindowListeners() {
        listeningLocationChange = true
        win.model.location.onChange.add(locationChangeListener)
        win.renderer.screen.hud.controlPanel.onLongPress.add(hudLongPressListener)
    }

    /**
     * Results are dropped, and the drop reported, when the GL surface is not ready.
     * ActivityResultController gets the first chance, with isFirstTime as its extra value. Code 18
     * goes to the update controller only when no listener consumed it.
     */
    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, isFirstTime: Boolean) {
        if (debug) {
            Log2.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode))
        }
        if (!win.isSurfaceReady()) {
            CrashReporter.report(IllegalStateException("gl thread is not ready, skipped"))
            return
        }
        if (activityResultController.onActivityResult(requestCode, resultCode, data, arrayOf<Any?>(isFirstTime))) {
            return
        }
        if (requestCode == 18) {
            appUpdateController?.onUpdateComplete(resultCode)
        }
    }

    /**
     * Takes the pending params and clears the field, then sets the moment on the GL thread.
     * localDay wins over localTime, which wins over toSetNow, and 0 means unset; so a day and a
     * time both set apply only the day. The moment is applied even when nothing changed. A
     * landscape id is opened in the window, and a ResolvedIdCheckAction is posted to the main
     * thread.
     */
    private fun handleLaunchParams() {
        val params = checkNotNull(pendingLaunchParams)
        val localDay = params.localDay
        val localTime = params.localTime
        val landscapeId = params.landscapeId
        val toSetNow = params.toSetNow
        pendingLaunchParams = null
        win.glThreadController.post(object : Task2 {
            override fun run() {
                if (isDisposed()) {
                    return
                }
                val moment = win.model.momentModel.moment
                if (localDay != 0L) {
                    moment.setLocalDay(localDay)
                } else if (localTime != 0L) {
                    moment.setLocalTime(localTime)
                } else if (toSetNow) {
                    moment.goLive()
                }
                moment.apply()
                if (landscapeId != null) {
                    AppContext.mainThread.post(ResolvedIdCheckAction(this@MainFragment, landscapeId))
                    win.openLandscape(landscapeId, true)
                }
            }
        })
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun handleIntent(intent: Intent) {
        if (debug) {
            Log2.log("MainFragment.handleIntent() $intent")
        }
        val action = intent.action
        if (YoModel.remoteConfig.isMandatoryUpdateRequired()) {
            appUpdateController?.startUpdateSession(1) { e ->
                if (e != null) {
                    AppUpdateController.showUpdateDialog(this)
                }
            }
            return
        }
        val activity = requireActivity()
        // The unlimited edition checks only that the free package is installed. The free edition
        // also needs toShowUnlimitedVsFreeAlert.
        if (!DebugFlags.isTesting && (YoModel.edition == Edition.UNLIMITED && RsAndroidUtil.isPackageInstalled(activity, "yo.app.free")
                    || YoModel.edition == Edition.FREE && RsAndroidUtil.isPackageInstalled(activity, "yo.app")
                    && GeneralOptions.toShowUnlimitedVsFreeAlert)
        ) {
            UninstallDialogs.createUninstallDialog(requireActivity()).show()
            return
        }
        if ("android.intent.action.SEND" == action && FileText.isImageMimeType(intent.type)) {
            openPhotoInSkyEraser(intent.getParcelableExtra<Uri>("android.intent.extra.STREAM"))
            return
        }
        if (activity is MainActivity) {
            if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(intent.action, true)) {
                if (!activity.isWakeLockHeld) {
                    activity.acquireAlarmWakeLock()
                }
            }
            if (appReady) {
                afterAppReadyHandleIntent(intent)
            } else {
                pendingIntent = intent
            }
        }
    }

    /**
     * Cutout and navigation-bar insets always count; status-bar insets count only while the system
     * UI stays visible and immersive mode is off. Top and bottom go to the window. Left, right and
     * bottom become padding on the main view, whose top padding is kept.
     */
    private fun updateInsetsPadding() {
        val windowInsets = windowInsets ?: return
        val mask = WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.navigationBars()
        val insets = windowInsets.getInsets(
            if (!shouldHideSystemUi() && !GeneralOptions.isImmersiveMode) mask or WindowInsetsCompat.Type.statusBars() else mask
        )
        win.setInsets(insets.top, insets.bottom)
        val mainView = requireView().requireViewById<View>(R.id.main)
        mainView.setPadding(insets.left, mainView.paddingTop, insets.right, insets.bottom)
    }

    /**
     * Needs API 30; older versions report and return. It uses the notification-specific message
     * when that has a translation, else the widget message, and flags the request on the host
     * before showing the guide.
     */
    private fun requestBackgroundLocationForNotification() {
        if (Build.VERSION.SDK_INT < 30) {
            CrashReporter.report(IllegalStateException("Ongoing notification background permission asked prior Android R"))
            return
        }
        val widgetsText = Localizer.get("YoWindow widgets are not able to display your current location.")
        val text = if (Localizer.getTranslation("YoWindow Ongoing Notification is not able to display your current location.") != null)
            Localizer.get("YoWindow Ongoing Notification is not able to display your current location.") else widgetsText
        YoHost.getInstance().isBackgroundLocationGuideRequested = true
        showBackgroundLocationGuide(text)
    }

    /**
     * Always returns true once called. A content URL whose last segment ends in .yla is imported.
     * A URI neither typed nor named as an image goes through content parsing and landscape URL
     * checks. Image types and image URIs go to openFileUri.
     */
    private fun handleViewIntent(intent: Intent): Boolean {
        val type = intent.type
        val uri = checkNotNull(intent.data)
        val activity = activity
        Log2.info("MainFragment", String.format("handleViewIntent: %s", uri))
        val url = uri.toString()
        val lastPathSegment = uri.lastPathSegment
        if (lastPathSegment != null && lastPathSegment.endsWith(".yla") && LandscapeInfo.isContentUrl(url)) {
            openLandscapeFromUri(uri)
            return true
        }
        if (!FileText.isImageMimeType(type) && !FileText.isImageUri(uri)) {
            val scheme = uri.scheme
            val fileInfo: ContentFileInfo?
            if (scheme != null && scheme.startsWith("content")) {
                fileInfo = ContentFiles.parse(uri.toString())
                if (fileInfo == null) {
                    Toast.makeText(activity, Localizer.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
                if (!fileInfo.isLandscape() && !fileInfo.isImage()) {
                    Toast.makeText(activity, Localizer.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
            } else {
                fileInfo = null
            }
            if (fileInfo != null && fileInfo.isImage() && fileInfo.isImage()) {
                openFileUri(uri)
                return true
            }
            // Comment URLs are checked before landscape URLs, so they open the comment thread
            // rather than the card.
            if (LandscapeServer.isLandscapeCommentoUrl(url)) {
                landscapeCardController.openComment(url)
                return true
            }
            if (LandscapeServer.isLandscapeUrl(url)) {
                landscapeCardController.open(normalizeLandscapeId(url))
                return true
            }
            // A URL that matches none of these checks does nothing, but the intent still counts as
            // handled.
            if (LandscapeInfo.isContentUrl(url) || LandscapeInfo.isLocal(url)) {
                openLandscapeFromUri(uri)
            }
            return true
        }
        openFileUri(uri)
        return true
    }

    /**
     * With SAF available but the storage folder unreachable, a folder chosen before is forgotten
     * and the storage wizard runs. Only on OK does the import continue, after a landscape
     * migration when one is needed; progress stays shown until UriImportFinishListener. Otherwise
     * the import starts at once.
     */
    private fun openLandscapeFromUri(landscapeUri: Uri) {
        val storage = AppServices.landscapeStorage
        if (SafStorage.isSafAvailable() && !storage.isStorageDirAvailable()) {
            if (SafStorage.isSafAvailable() && storage.isInitialized()) {
                storage.forgetCurrentStorageFolder()
            }
            val wizard = StoragePermissionWizard(this, activityResultController)
            wizard.resultEvents.add(object : EventListener<StoragePermissionWizard.Result> {
                override fun onEvent(value: StoragePermissionWizard.Result?) {
                    if (value != StoragePermissionWizard.Result.OK) {
                        return
                    }
                    if (LandscapeMigrationTask.isMigrationNeeded()) {
                        showProgress()
                        val task: Task = LandscapeMigrationTask()
                        task.onFinishSignal.once(UriImportFinishListener(this@MainFragment, landscapeUri))
                        task.start()
                        return
                    }
                    onLandscapeTask(createLoadTask(landscapeUri), true)
                }
            })
            wizard.start(StorageAccessReason.SAVE_LANDSCAPE)
            return
        }
        onLandscapeTask(createLoadTask(landscapeUri), true)
    }

    /**
     * file: URIs without read access first ask for storage permission and open only if the first
     * result is granted. Other schemes, and a null scheme, open directly.
     */
    private fun openFileUri(uri: Uri) {
        if (uri.scheme != null) {
            val scheme = checkNotNull(uri.scheme)
            if (scheme.startsWith("file")) {
                if (!StoragePermissions.canRead(requireActivity(), uri)) {
                    requestStoragePermission(object : PermissionCallback {
                        override fun onResult(grantResults: IntArray) {
                            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                                return
                            }
                            openPhotoInSkyEraser(uri)
                        }
                    })
                    return
                }
            }
        }
        openPhotoInSkyEraser(uri)
    }

    private fun showLocationSearch(isInitialHomeSearch: Boolean) {
        Log2.info("MainFragment", String.format("showLocationSearch: isInitialHomeSearch=%b ", isInitialHomeSearch))
        // Throws if a search fragment is already in the container. openLocationSearch checks this
        // first, and the reshow path removes the old fragment before posting. The new fragment is
        // told whether GDPR consent is required.
        check(childFragmentManager.findFragmentById(R.id.location_search_fragment) == null) { "Already shown" }
        val gdprController = YoModel.ad.gdprController
        val isConsentRequired = gdprController != null && gdprController.isConsentRequired()
        val fragment = LocationSearchFragment.newInstance(isInitialHomeSearch, isConsentRequired)
        setLocationSearchListeners(fragment)
        childFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in, 0)
            .replace(R.id.location_search_fragment, fragment).commit()
    }

    /**
     * Needs API 29; older versions report and return.
     */
    private fun requestBackgroundLocationForWallpaper() {
        if (Build.VERSION.SDK_INT < 29) {
            CrashReporter.report(IllegalStateException("Wallpaper permission asked prior Android Q"))
            return
        }
        showBackgroundLocationGuide(Localizer.get("YoWindow Wallpaper is not able to display your current location."))
    }

    /**
     * Uses commitAllowingStateLoss, so it does not throw after the state has been saved. The fade
     * runs only when animate is true.
     */
    private fun hideLocationSearch(animate: Boolean) {
        val fragment = getLocationSearchFragment() ?: return
        val exitAnimation = if (animate) R.anim.fade_out else 0
        childFragmentManager.beginTransaction().setCustomAnimations(0, exitAnimation).remove(fragment).commitAllowingStateLoss()
    }

    /**
     * Only one guide at a time: the previous one is dismissed and the show time is stored in the
     * options before the new guide appears.
     */
    private fun showBackgroundLocationGuide(text: String) {
        backgroundLocationGuide?.dismiss()
        val now = TimeFormat.now()
        GeneralOptions.backgroundLocationDisabledGuide.timestamp = now
        val guide = BackgroundLocationDialog(permissionUiController, 2)
        backgroundLocationGuide = guide
        guide.setMessage(text)
        guide.dismissEvent.add(backgroundLocationGuideFinishListener)
        guide.show()
    }

    /**
     * win.landscapeTask is cast to StartupGuideController. A forced new-landscapes guide starts
     * only when no guide is current.
     */
    private fun showNewLandscapesGuide() {
        val guideController = win.landscapeTask as StartupGuideController
        if (guideController.currentGuide != null) {
            return
        }
        val guide = NewLandscapesGuide(guideController)
        guide.isForced = true
        guideController.launch(guide)
    }

    /**
     * Requires a tablet, or a device that RsAndroidUtil.isChromebook accepts, and YoModel.store
     * equal to Store.PLAY_STORE.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun canRequestInAppReview(): Boolean {
        return (Devices.isTablet() || RsAndroidUtil.isChromebook(requireContext())) && YoModel.store == Store.PLAY_STORE
    }

    /**
     * Debug-only actions chosen by the launch-intent flags, posted to the main handler, several
     * after 1000 ms. Subscription testing turns on verbose logging in debug builds and opens
     * either the sale or the subscription screen. Widget testing finishes the activity.
     */
    private fun startTestingActions() {
        val locationManager = YoHost.getInstance().model.locationManager
        if (testingSubscriptions) {
            app.log2.Log2.verbose = DebugFlags.isDebug
            AppContext.mainHandler.post {
                if (testingSale) {
                    SaleLauncher.open(requireActivity(), false)
                } else {
                    openSubscription(0)
                }
            }
        }
        if (testingWidgets) {
            AppContext.mainHandler.post { requireActivity().finish() }
        }
        if (testingLandscapeCard) {
            AppContext.mainHandler.post { testController.testLandscapeCard() }
        }
        if (testingWeatherSettings) {
            AppContext.mainHandler.post { openWeatherSettings() }
        }
        if (testingWithTestController) {
            AppContext.mainHandler.postDelayed({ testController.toggleTestFragment() }, 1000L)
        }
        if (testingOpenComment) {
            testController.openCommentThread()
        }
        if (testingAlarm) {
            overflowMenuController.openAlarmClock()
        }
        if (testingRadar) {
            AppContext.mainHandler.postDelayed({ openRadarActivity() }, 1000L)
        }
        if (testingLocationSearch) {
            AppContext.mainHandler.postDelayed({ openLocationSearch() }, 1000L)
        }
        if (testingPritaVan) {
            AppContext.mainHandler.postDelayed({ win.openPritaVan() }, 1000L)
        }
        if (testingPritaVanScroll) {
            AppContext.mainHandler.postDelayed({ testController.openLandscapeScroll() }, 1000L)
        }
        // Opens the landscape editor under request code 22 for the landscape of the main
        // location's resolved city.
        if (testingEditLandscape) {
            AppContext.mainHandler.postDelayed({
                val mainId = checkNotNull(win.model.location.mainId)
                PritaVanFragment.open(
                    this,
                    Uri.parse(LocationInfoCollection.get(locationManager.resolveCityId(mainId)).landscapeId), 22,
                    Bundle.EMPTY
                )
            }, 1000L)
        }
    }

    /**
     * Called only while no native window is counted; it tells the window that the app itself is
     * paused.
     */
    private fun onApplicationPause() {
        if (debug) {
            Log2.log("onApplicationPause()")
        }
        win.markAppPaused()
    }

    /**
     * Main thread only, and the back stack gets the first try. The exit ad dialog needs all of:
     * free license, ads available, no trial, confirmation enabled, splash ads not disabled,
     * portrait (orientation 1 is Configuration.ORIENTATION_PORTRAIT) or not a tablet, and enough
     * sessions or a debug build. Example: a free tablet in landscape skips the ad and finishes.
     */
    private fun onExitRequested() {
        AppContext.mainThread.assertThread()
        if (backStackController.goBack()) {
            return
        }
        val orientation = win.context.resources.configuration.orientation
        val minLaunchCount = YoModel.remoteConfig.getLongParameter("exit_ad_minimal_launch_count")
        val licenseManager = YoModel.licenseManager
        if (licenseManager.isFree && YoModel.isAdsAvailable && !licenseManager.isTrial
            && GeneralOptions.toShowExitConfirmation && !DebugOptions.isSplashAdsDisabled
            && (orientation == 1 || !Devices.isTablet())
            && (GeneralSettings.activitySessionCount >= minLaunchCount || DebugFlags.isDebug)
        ) {
            exitAdController.openDialog()
            return
        }
        requireActivity().finish()
    }

    /**
     * Routes an intent after app ready; the first match wins and returns true. Each intent goes to
     * the referrer tracker first. Only unmatched intents, including VIEW intents without data,
     * return false, which lets afterAppReady start the first guide.
     */
    private fun afterAppReadyHandleIntent(intent: Intent): Boolean {
        Log2.info("MainFragment", String.format("afterAppReadyHandleIntent: %s", intent))
        val action = intent.action
        statisticsController.trackExternalLink(intent)
        if ("com.trigg.alarmclock.ACTION_VIEW_ALARM" == action) {
            AlarmListActivity.open(requireActivity(), intent.data)
            return true
        }
        if ("yo.activity.ACTION_NEW_LANDSCAPES" == action) {
            showNewLandscapesGuide()
            return true
        }
        if (DeepLinkIntents.isDeepLink(intent)) {
            deepLinkController?.handle(intent)
            return true
        }
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(action, true)) {
            alarmController?.handleAlarmIntent(intent)
            return true
        }
        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION" == action) {
            requestBackgroundLocationForWallpaper()
            return true
        }
        if ("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION" == action) {
            requestBackgroundLocationForNotification()
            return true
        }
        if (NotificationKeys.isFirebaseNotification(intent)) {
            NotificationIntentHandler(this).handleIntent(intent)
            return true
        }
        return if ("android.intent.action.VIEW" == action && intent.data != null) handleViewIntent(intent) else false
    }

    /**
     * Weather-settings result: any returned data reloads the location manager, then the system UI
     * flags are reapplied.
     */
    private fun onCurrentWeatherSettingsResult(result: ActivityResultController.ActivityResult) {
        if (result.data != null) {
            val locationManager = YoHost.getInstance().model.locationManager
            locationManager.invalidate()
            locationManager.apply()
        }
        updateSystemUi()
    }

    /**
     * Fades the splash view out and sets it to GONE when the fade ends.
     */
    private fun hideSplashView() {
        val splashView = requireView().requireViewById<View>(R.id.splash_view)
        val fadeOut = SplashFadeOut(splashView)
        fadeOut.onFinish.once(HideViewListener(splashView))
        fadeOut.start()
    }

    /**
     * Does nothing while a check is pending. Otherwise it schedules validateOngoingNotification
     * 5000 ms later.
     */
    private fun startValidateNotificationTask() {
        if (validateNotificationTask != null) {
            return
        }
        if (OngoingNotificationService.loggingEnabled) {
            Log2.log("MainFragment.startValidateOngoingNotificationTask()")
        }
        val task: Task = DelayTask(5000L)
        task.onFinishSignal.add(validateOngoingNotification)
        validateNotificationTask = task
        task.start()
    }

    /**
     * Posts a thanks animation to the GL thread. With no earlier reports the text is always the
     * plain thanks. Otherwise it is the plain thanks half the time, the request to send more often
     * a quarter of the time, and the weather description a quarter of the time. The description
     * gets Confirmed when the provider weather matches the reported id, else the other suffix. A
     * missing provider weather is reported and takes the other suffix.
     */
    private fun showWeatherThanks() {
        val providerWeather = win.model.momentModel.weatherController.providerWeather
        if (providerWeather == null) {
            CrashReporter.setBool("location.isHome", win.model.momentModel.location.isHome)
            CrashReporter.report(IllegalStateException("provierWeather is null"))
        }
        // The user weather id must be set; checkNotNull throws otherwise.
        val weatherId = checkNotNull(WeatherManager.userWeather.weatherId)
        val description = UserWeather.getDescriptionForId(weatherId)
        val text = if (providerWeather != null && UserWeather.isIdMatchingWeather(weatherId, providerWeather)) {
            "$description. " + Localizer.get("Confirmed!")
        } else {
            "$description. " + Localizer.get("Fixed!")
        }
        val reportCount = UserWeatherOptions.reportCount
        val thanks = Localizer.get("Thank you!")
        val message = if (reportCount != 0L && Math.random() < 0.5) {
            if (Math.random() < 0.5) Localizer.get("Send weather more often") else text
        } else {
            thanks
        }
        win.glThreadController.post {
            if (isDisposed()) {
                return@post
            }
            val screen = win.renderer.screen
            screen.setThanksText(message)
            val animation = screen.createThanksAnimation()
            screen.addChild(animation)
            animation.start()
        }
    }

    /**
     * Skipped after disposal. It clears the open flag and shows thanks only when the dialog sent a
     * report.
     */
    private fun onReportWeatherDialogDismissed(dialog: ReportWeatherDialogFragment) {
        if (isDisposed()) {
            return
        }
        isReportWeatherDialogOpen = false
        if (dialog.sent) {
            showWeatherThanks()
        }
    }

    /**
     * Called from onResume after app ready, and from afterAppReady when not paused. For the free
     * edition the billing controller must exist, or this throws, and purchases are checked except
     * for one store. Then pending launch params are applied.
     */
    private fun checkBillingAndPendingActions() {
        if (YoModel.isFree) {
            checkNotNull(YoModel.billingController) { "BillingController is null" }
            if (YoModel.store != Store.RUSTORE) {
                checkNotNull(subscriptionController).checkPurchases(false)
            }
        }
        if (pendingLaunchParams != null) {
            handleLaunchParams()
        }
    }

    /**
     * Pairs with onSearchOpened: the search counts as a native popup over the window.
     */
    private fun onSearchClosed() {
        if (debug) {
            Log2.log("MainFragment.onSearchClosed()")
        }
        onAfterNativePopupClosed()
    }

    /**
     * Binds the controller's events to this fragment. A reshow request removes the fragment
     * without animation, then posts a new one with the same home-search mode, but only while
     * started.
     */
    private fun setLocationSearchListeners(fragment: LocationSearchFragment) {
        fragment.onReshowRequest.add(object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                hideLocationSearch(false)
                mainThreadHandler.post {
                    if (started) {
                        showLocationSearch(fragment.controller.isInitialHomeSearch)
                    }
                }
            }
        })
        fragment.controller.onHideRequest.add(object : EventListener<Boolean> {
            override fun onEvent(value: Boolean?) {
                val animate = value as Boolean
                hideLocationSearch(animate)
            }
        })
        fragment.controller.onLocationSelected.add(locationSearchResultListener)
        fragment.controller.onWindowTransition.add(windowTransitionListener)
        fragment.controller.onPermissionDialog.add(permissionDialogListener)
        fragment.controller.onOpen.add(object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                onSearchOpened()
            }
        })
        fragment.controller.onClosed.add(object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                onSearchClosed()
            }
        })
        fragment.controller.onToast.add(object : EventListener<ToastState> {
            override fun onEvent(value: ToastState?) {
                val state = value as ToastState
                Toast.makeText(activity, state.text, ToastUtil.toLength(state.duration)).show()
            }
        })
        activityResultController.addListener(20, appSettingsResultListener)
    }

    private fun onSearchOpened() {
        if (debug) {
            Log2.log("MainFragment.onSearchOpened()")
        }
        onBeforeNativeWindowOpen()
    }

    /**
     * Removes the finish listeners before cancelling, so a cancelled check never runs
     * validateOngoingNotification. Does nothing when no check is pending.
     */
    private fun cancelValidateNotificationTask() {
        val task = validateNotificationTask
        if (task != null) {
            if (OngoingNotificationService.loggingEnabled) {
                Log2.log("MainFragment.cancelValidateOngoingNotificationTask()")
            }
            task.onFinishSignal.removeAll()
            task.cancel()
            validateNotificationTask = null
        }
    }

    /**
     * Runs now when resumed; otherwise only the latest code is kept for refresh.
     */
    private fun handlePendingAction(requestCode: Int) {
        if (!resumed) {
            pendingRequestCode = requestCode
            return
        }
        runMainAction(requestCode)
    }

    private fun updateActivitySession() {
        val now = TimeFormat.now()
        // Examples: stopped at t and started at t + 11 minutes adds one; t + 5 minutes keeps the
        // count; a stop time of 0 (never stopped) adds one.
        val stopTimestamp = GeneralSettings.activityStopTimestamp
        // a new session starts after 10 minutes in background
        if (stopTimestamp == 0L || now - stopTimestamp > 600000L) {
            val count = GeneralSettings.activitySessionCount + 1L
            Logger.log("New activity session, count=$count")
            GeneralSettings.activitySessionCount = count
        }
    }

    /**
     * Acts only on RESULT_OK with data, and then records that a photo landscape was made. When the
     * editor reports the landscape as updated, the data string is the landscape id to reload. SAF
     * storage that is not yet initialized then starts the storage setup.
     */
    private fun onPhotoLandscapeResult(resultCode: Int, intent: Intent?) {
        if (intent == null) {
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        GeneralOptions.wasPhotoLandscapeMade = true
        Analytics2.setParam("photo_landscape_made", "true")
        val dataString = intent.dataString
        if (intent.getBooleanExtra("param_landscape_updated", false)) {
            val landscapeId = checkNotNull(dataString)
            pritaVanController.onPhotoLandscapeMade()
            win.onLandscapeUpdated(landscapeId, true)
            if (SafStorage.isSafAvailable() && !AppServices.landscapeStorage.isInitialized()) {
                win.requestStorageSetup()
            }
        }
    }

    /**
     * Counts the native window, registers a one-shot result listener, then starts the activity.
     * The listener reloads locations when data came back and closes the count only for live
     * results.
     */
    fun openCurrentWeatherSettings() {
        Logger.log("openCurrentWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, CurrentWeatherSettingsActivity::class.java)
        activityResultController.resultEvent.once(object : EventListener<ActivityResultController.ActivityResult?> {
            override fun onEvent(value: ActivityResultController.ActivityResult?) {
                val result = value as ActivityResultController.ActivityResult
                onCurrentWeatherSettingsResult(result)
                val isAfterNativeWindow = result.results[0] as Boolean
                Logger.log("openCurrentWeatherSettings(), isAfterNativeWindow=$isAfterNativeWindow")
                if (isAfterNativeWindow) {
                    onAfterNativeActivityClosed()
                }
            }
        })
        activityResultController.startFromFragmentDefault(this, intent)
    }

    /**
     * The close listener removes itself, so each openHelp leaves no listener behind. It closes the
     * popup count opened just before show.
     */
    fun openHelp() {
        helpController.closeEvent.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                helpController.closeEvent.remove(this)
                onAfterNativePopupClosed()
            }
        })
        Logger.log("openHelp(), before native-window open")
        onBeforeNativeWindowOpen()
        helpController.show()
    }

    /**
     * Ignored while a search fragment exists. Home-search mode is forced while no fixed home id is
     * set.
     */
    fun openLocationSearch(isInitialHomeSearch: Boolean = false) {
        val fragment = getLocationSearchFragment()
        if (fragment != null) {
            Log2.debug("MainFragment", "openLocationSearch: already openned")
            return
        }
        showLocationSearch(YoHost.getInstance().model.locationManager.fixedHomeId == null || isInitialHomeSearch)
    }

    /**
     * True on full-screen-capable (tablet layout) devices while the HUD is hidden. updateSystemUi
     * and updateInsetsPadding read it.
     */
    fun shouldHideSystemUi(): Boolean {
        return isTabletLayout() && !UiOptions.Hud.isVisible
    }

    /**
     * Request code 19; settingsResultListener turns the activity's result code into an action.
     */
    fun openOptionsActivity() {
        if (debug) {
            Log2.log("MainFragment.openOptionsActivity()")
        }
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, SettingsActivity::class.java)
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        activityResultController.startFromFragment(19, this, intent)
    }

    /**
     * Request code 22; skyEraserResultListener applies the result through onPhotoLandscapeResult.
     */
    fun openPhotoInSkyEraser(uri: Uri?) {
        Logger.log("openPhotoInSkyEraser(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, SkyEraserActivity::class.java)
        intent.action = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO"
        intent.data = uri
        intent.putExtra("param_remove_source", false)
        activityResultController.startFromFragment(22, this, intent)
    }

    /**
     * Throws off the main thread, and before the first setMainLocation in afterAppReady.
     */
    fun getMainLocation(): LocationInfo {
        AppContext.mainThread.assertThread()
        return checkNotNull(mainLocationInfo)
    }

    /**
     * Uses the geo location's coordinates when the main location is the geo location, otherwise
     * NaN. A NaN latitude then falls back to the main location's earth position. The main info
     * must exist, and the activity opens with a one-shot result listener.
     */
    fun openRadarActivity() {
        Logger.log("openRadarActivity(), before native-window open")
        onBeforeNativeWindowOpen()
        GeneralOptions.markFeatureSeen("radar")
        val location = win.model.location
        val locationManager = location.locationManager
        var latitude: Double
        var longitude: Double
        if (location.isMainGeoLocation) {
            val geoLocationInfo = locationManager.geoLocationInfo
            latitude = geoLocationInfo.latitude
            longitude = geoLocationInfo.longitude
        } else {
            latitude = Double.NaN
            longitude = Double.NaN
        }
        if (latitude.isNaN()) {
            val earthPosition = getMainLocation().earthPosition
            latitude = earthPosition.latitude
            longitude = earthPosition.longitude
        }
        checkNotNull(win.model.location.mainInfo)
        val intent = Intent(context, RadarActivity::class.java)
        intent.putExtras(RadarFragment.createArgs(latitude, longitude, location.mainResolvedId))
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        activityResultController.resultEvent.once(object : EventListener<ActivityResultController.ActivityResult?> {
            override fun onEvent(value: ActivityResultController.ActivityResult?) {
                val result = value as ActivityResultController.ActivityResult
                val isAfterNativeWindow = result.results[0] as Boolean
                Logger.log("onRadarClose, isAfterNativeWindow=$isAfterNativeWindow")
                if (isAfterNativeWindow) {
                    onAfterNativeActivityClosed()
                }
            }
        })
        activityResultController.startFromFragmentDefault(this, intent)
    }

    /**
     * The dismiss listener reports back through onReportWeatherDialogDismissed; the dialog goes on
     * the parent fragment manager.
     */
    fun showReportWeatherDialog() {
        if (isReportWeatherDialogOpen) {
            Logger.warn("ReportWeatherDialog is already open")
            return
        }
        isReportWeatherDialogOpen = true
        val dialog = ReportWeatherDialogFragment()
        dialog.onDismissListener = DialogInterface.OnDismissListener { onReportWeatherDialogDismissed(dialog) }
        dialog.show(parentFragmentManager, "send_weather_dialog")
    }

    /**
     * Counts the native window; the one-shot listener handles the result through
     * handleWeatherReportResult and closes the count for live results.
     */
    fun openWeatherSettings() {
        Logger.log("openWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, WeatherSettingsActivity::class.java)
        activityResultController.resultEvent.once(object : EventListener<ActivityResultController.ActivityResult?> {
            override fun onEvent(value: ActivityResultController.ActivityResult?) {
                val result = value as ActivityResultController.ActivityResult
                handleWeatherReportResult(result)
                val isAfterNativeWindow = result.results[0] as Boolean
                Logger.log("after weather settings, isAfterNativeWindow=$isAfterNativeWindow")
                if (isAfterNativeWindow) {
                    onAfterNativeActivityClosed()
                }
            }
        })
        activityResultController.startFromFragmentDefault(this, intent)
    }

    /**
     * Uses the in-app review flow when the in_app_reviews remote flag is on and
     * canRequestInAppReview allows it; otherwise opens the store rate page.
     */
    fun requestReviewOrRate() {
        if (YoModel.remoteConfig.getBoolean("in_app_reviews") && canRequestInAppReview()) {
            appReviewService.launch(requireActivity())
            return
        }
        YoModelHelper.openStoreRatePage(requireActivity())
    }

    /**
     * Storage permission goes under permission request code 3.
     */
    @TargetApi(23)
    fun requestStoragePermission(callback: PermissionCallback) {
        permissionUiController.requestPermissionsWithCallback(3, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), callback)
    }

    fun setMainLocation(value: LocationInfo) {
        AppContext.mainThread.assertThread()
        mainLocationInfo = value
    }

    fun showProgress() {
        progressView.visibility = View.VISIBLE
        progressView.setText(Localizer.get("Please wait..."))
    }

    /**
     * On TV or automotive devices the menu opens on the GL thread and the key counts as handled;
     * elsewhere this returns false.
     */
    fun handleMenuKey(): Boolean {
        if (Devices.isTv) {
            win.glThreadController.post(object : Task2 {
                override fun run() {
                    win.tvUi.openMenu()
                }
            })
            return true
        }
        if (RsAndroidUtil.isAutomotive()) {
            win.glThreadController.post(object : Task2 {
                override fun run() {
                    win.automotiveUi.openMenu()
                }
            })
            return true
        }
        return false
    }

    /**
     * Throws when the GL surface is gone. It marks the close so the next onResume takes the
     * activity off childWindowCount, then tells the window.
     */
    fun onAfterNativeActivityClosed() {
        Logger.log("onAfterNativeActivityClosed()")
        if (!win.isSurfaceReady()) {
            throw RuntimeException("gl thread is not ready")
        }
        childWindowClosing = true
        win.afterNativeWindowClosed()
    }

    /**
     * Throws when the GL surface is gone. A popup is not followed by an onResume, so the count
     * drops here.
     */
    fun onAfterNativePopupClosed() {
        Logger.log("onAfterNativePopupClosed()")
        if (!win.isSurfaceReady()) {
            throw RuntimeException("gl thread is not ready")
        }
        childWindowCount--
        win.afterNativeWindowClosed()
    }

    /**
     * Before app ready only the latest result is kept, for afterAppReady. After that a result is
     * handled at once with isFirstTime true.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (debug) {
            Log2.log("MainFragment.onActivityResult(), requestCode=$requestCode")
        }
        if (appReady) {
            handleActivityResult(requestCode, resultCode, intent, true)
            return
        }
        if (pendingActivityResult != null) {
            Log2.error("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten")
        }
        pendingActivityResult = PendingResult(requestCode, resultCode, intent)
    }

    /**
     * On an orientation change the current width is captured, and a layout listener waits for the
     * first layout with a different width. Only then does it remove itself, reapply system UI and
     * dispatch onOrientationChange. The new orientation is read before super runs.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val orientation = newConfig.orientation
        super.onConfigurationChanged(newConfig)
        if (this.orientation != orientation) {
            this.orientation = orientation
            val observer = requireView().viewTreeObserver
            val width = requireView().width
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (requireView().width != width) {
                        requireView().viewTreeObserver.removeOnGlobalLayoutListener(this)
                        updateSystemUi()
                        onOrientationChange.dispatch()
                    }
                }
            })
        }
    }

    /**
     * Stores the saved state, seeds the paused flag from a MainActivity host, hides a restored
     * search fragment until app ready, and creates the review service.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        firstCreate = savedInstanceState == null
        val activity = requireActivity()
        if (activity is MainActivity) {
            setPaused(activity.isPaused)
        }
        if (!firstCreate) {
            val fragment = getLocationSearchFragment()
            pendingLocationSearch = fragment != null
            if (fragment != null) {
                childFragmentManager.beginTransaction().hide(fragment).commit()
            }
        }
        val appCenterSetup = AppCenterSetup()
        this.appCenterSetup = appCenterSetup
        appCenterSetup.initAppCenter(requireActivity())
        appReviewService = YoHost.getInstance().reviewServiceFactory.create()
    }

    /**
     * Reads the testing flags from the intent, then inflates the layout. Three init errors (host
     * exception, rslib load error, missing resource) each show a dialog and return the bare view,
     * leaving every lateinit field unset.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (debug) {
            Log2.log("MainFragment.onCreate(), action=" + requireActivity().intent.action)
        }
        val intent = requireActivity().intent
        testingWidgets = intent.getBooleanExtra("testing_widgets", false)
        testingSubscriptions = intent.getBooleanExtra("testing_subscriptions", false)
        testingSale = intent.getBooleanExtra("testing_sale", false)
        testingLandscapeCard = intent.getBooleanExtra("test_landscape_card", false)
        testingWeatherSettings = intent.getBooleanExtra("testing_weather_settings", false)
        testingWithTestController = intent.getBooleanExtra("testing_with_test_controller", false)
        testingOpenComment = intent.getBooleanExtra("testing_open_comment", false)
        testingAlarm = intent.getBooleanExtra("testing_alarm", false)
        testingRadar = intent.getBooleanExtra("testing_radar", false)
        testingLocationSearch = intent.getBooleanExtra("testing_location_search", false)
        testingPritaVan = intent.getBooleanExtra("testing_landscape_organizer", false)
        testingPritaVanScroll = intent.getBooleanExtra("testing_landscape_organizer_scroll", false)
        testingEditLandscape = intent.getBooleanExtra("testing_edit_landscape", false)
        val startMs = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.mobile_root_fragment, container, false)
        DeviceProfile.setDebug(false)
        requireActivity().window.setBackgroundDrawable(null)
        val initException = YoHost.getInstance().initException
        if (initException != null) {
            showBuildErrorDialog(initException)
            return view
        }
        if (AppContext.isRsLibLoadError) {
            IncompatibleDialogs.createIncompatibleDialog(requireActivity(), "rslib").show()
            CrashReporter.report(RuntimeException("Rslib load error reported"))
            return view
        }
        val missingResourceName = AppContext.resourcesLoadError?.message
        if (missingResourceName != null) {
            IncompatibleDialogs.createIncompatibleDialog(requireActivity(), missingResourceName).show()
            CrashReporter.report(RuntimeException("Resource NOT found dialog shown"))
            return view
        }
        createCount++
        if (createCount > 1) {
            Log2.error("MainFragment.onCreate() called more than 1 time, count=$createCount")
        }
        // The controllers are created before handleIntent below, which already uses
        // appUpdateController, activityResultController and dialogs.
        progressView = view.requireViewById(R.id.progress_view)
        helpController = HelpController(this)
        if (YoModel.store != Store.HUAWEI) {
            deepLinkController = DeepLinkController(this)
        }
        overflowMenuController = OverflowMenuController(this)
        shareController = ShareController(this)
        fiveStarDialogController = RateDialogController(this)
        if (YoModel.store != Store.HUAWEI) {
            appIndexController = AppIndexController(this)
        }
        if (YoModel.isAlarmClockSupported) {
            alarmController = MainAlarmController(this)
        }
        statisticsController = ReferrerAnalyticsTracker(this)
        exitAdController = ExitAdController(this)
        testController = TestController(this)
        permissionUiController = PermissionUiController(this)
        activityResultController = ActivityResultController()
        // Result listeners by request code: 19 settings, 21 location properties, 22 photo editor,
        // 23 subscription. Code 20 is added together with the search listeners.
        activityResultController.addListener(19, settingsResultListener)
        activityResultController.addListener(21, locationPropertiesResultListener)
        activityResultController.addListener(22, skyEraserResultListener)
        activityResultController.addListener(23, subscriptionResultListener)
        if (YoModel.store == Store.HUAWEI || !DebugFlags.isDebug) {
            appUpdateController = AppUpdateController(this)
        }
        pritaVanController = PritaVanController(this)
        landscapeCardController = LandscapeCardController(pritaVanController)
        landscapeCardController.attach(pritaVanController)
        // A recreated fragment restores the organizer controller's state.
        if (savedInstanceState != null) {
            pritaVanController.restore()
        }
        val layout = view.requireViewById<RelativeLayout>(R.id.main_content)
        mainContentLayout = layout
        if (firstCreate) {
            // This runs before win exists. With appReady still false, its window-bound paths only
            // count or queue.
            handleIntent(intent)
        }
        val launchParams = IntentInputParser()
        // A bad input shows a load-error toast. win still gets this parser as its start info.
        try {
            launchParams.handleIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, Localizer.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        // The window gets its container, start info and ready signals before init(); the preload
        // task starts right after.
        win = MainWindow(this, view)
        win.container = layout
        win.startInfo = launchParams
        win.onLandscapeReady.add(splashListener)
        win.onContentReady.add(appReadyListener)
        win.onIntentReceived(intent)
        win.init()
        val preloadTask = PreloadTask(win)
        win.preloadTask = preloadTask
        preloadTask.start()
        val activity: Activity = requireActivity()
        if (activity is MainActivity) {
            activity.onActivityEvent.add(activityEventListener)
        }
        orientation = requireContext().resources.configuration.orientation
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
        // Built here, but started only in afterAppReady.
        hideSystemUiTimer = DelayTimer(5000L, 1)
        hideSystemUiTimer.onTick.add(hideSystemUiTimerListener)
        backStackController = BackStackController(win)
        val landscapeId = launchParams.landscapeId
        // A landscape id from the launch intent opens through the back stack.
        if (landscapeId != null) {
            backStackController.openLandscape(landscapeId)
        }
        if (RsAndroidUtil.isFullScreenCapable(requireContext())) {
            // Each callback stores the insets, reapplies the padding and returns the same insets.
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, windowInsets ->
                this.windowInsets = windowInsets
                updateInsetsPadding()
                windowInsets
            }
        }
        val endMs = System.currentTimeMillis()
        if (debug) {
            Log2.log("MainFragment.onCreateView(), ms=" + (endMs - startMs))
        }
        return view
    }

    /**
     * Releases a held alarm wake lock and marks the fragment disposed before super.
     */
    override fun onDestroy() {
        val activity = requireActivity()
        if (activity is MainActivity) {
            if (activity.isWakeLockHeld) {
                activity.releaseAlarmWakeLock()
            }
        }
        setDisposed(true)
        if (debug) {
            Log2.log("MainFragment.onDestroy()")
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Marked disposed first, so posted callbacks stop. Without a window only the notification
        // check is cancelled; otherwise window signals, controllers and listeners are released
        // below.
        setDisposed(true)
        if (debug) {
            Log2.log("MainFragment.onDestroyView()")
        }
        if (!::win.isInitialized) {
            cancelValidateNotificationTask()
            super.onDestroyView()
            return
        }
        win.onLandscapeReady.remove(splashListener)
        win.onContentReady.remove(appReadyListener)
        GeneralSettings.appDestroyTimestamp = TimeFormat.now()
        helpController.release()
        deepLinkController?.dispose()
        deepLinkController = null
        win.landscapeTask.cancelGuides()
        overlayController?.dispose()
        overlayController = null
        hideSystemUiTimer.onTick.remove(hideSystemUiTimerListener)
        overflowMenuController.unregisterConfigListener()
        shareController.release()
        fiveStarDialogController.stopTimer()
        appIndexController?.dispose()
        appIndexController = null
        alarmController?.dispose()
        permissionUiController.reset()
        activityResultController.clear()
        statisticsController.release()
        if (appReady) {
            // fpsViewController is created in afterAppReady, so it exists only after app ready.
            fpsViewController.dispose()
        }
        exitAdController.dispose()
        subscriptionController?.dispose()
        subscriptionController = null
        appUpdateController?.dispose()
        appUpdateController = null
        if (appReady) {
            YoModel.options.onChange.remove(optionsChangeListener)
        }
        if (DebugFlags.isDebug) {
            val task = FilePurgeManager.taskQueue
            task.onStartSignal.remove(filePurgeTaskStartLogger)
            task.onFinishSignal.remove(filePurgeTaskFinishLogger)
        }
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.onActivityEvent.remove(activityEventListener)
        }
        // GL-surface listeners come off only while the surface is ready. The location and HUD
        // listeners come off only if they were added, and mainLocationInfo is refreshed from the
        // model on the way out.
        if (win.isSurfaceReady()) {
            val renderer = win.renderer
            val glView = renderer.glSurfaceView
            val contentLayout: ViewGroup = requireView().requireViewById<RelativeLayout>(R.id.main_content)
            glView.onTouch.remove(touchListener)
            glView.setOnKeyListener(null)
            contentLayout.removeView(glView)
            if (listeningLocationChange) {
                win.glThreadController.release(true)
                val location = win.model.location
                val mainInfo = checkNotNull(location.mainInfo)
                setMainLocation(mainInfo)
                location.onChange.remove(locationChangeListener)
                renderer.screen.hud.controlPanel.onLongPress.remove(hudLongPressListener)
            }
        }
        win.destroy()
        val task = landscapeView
        if (task != null) {
            if (task.isRunning) {
                task.cancel()
            }
            landscapeView = null
        }
        cancelValidateNotificationTask()
        backStackController.dispose()
        pritaVanController.onDestroyView()
        super.onDestroyView()
    }

    /**
     * The paused flag and resumed are always reset, and the window pauses when it exists. After
     * app ready the alarm controller pauses, the app-level pause happens only with no native
     * window counted, and the HTTP cache is flushed.
     */
    override fun onPause() {
        super.onPause()
        if (debug) {
            Log2.log("MainFragment.onPause()")
        }
        setPaused(true)
        resumed = false
        if (!::win.isInitialized) {
            return
        }
        win.pause()
        if (!appReady) {
            return
        }
        alarmController?.pause()
        if (childWindowCount == 0) {
            onApplicationPause()
        }
        clearHttpResponseCache()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for codes with neither a callback nor a default callback in
        // permissionUiController are ignored.
        if (!permissionUiController.hasCallback(requestCode) && !permissionUiController.hasDefaultCallback(requestCode)) {
            return
        }
        permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Clears the paused flag. With a window, it marks the app resumed only when no native window
     * is counted, then settles a closing activity's count, reapplies system UI and resumes the
     * window. After app ready, billing and pending launch params are checked.
     */
    @SuppressLint("ObsoleteSdkInt")
    override fun onResume() {
        if (debug) {
            Log2.log("MainFragment.onResume(), childWindowCount=$childWindowCount, isChildWindowClosing=$childWindowClosing")
        }
        super.onResume()
        setPaused(false)
        if (!::win.isInitialized) {
            return
        }
        if (childWindowCount == 0) {
            win.markAppResumed()
        }
        if (childWindowClosing) {
            childWindowClosing = false
            childWindowCount--
        }
        updateSystemUi()
        win.resume()
        if (appReady) {
            checkBillingAndPendingActions()
        }
        if (pendingShare) {
            pendingShare = false
            shareController.share()
        }
        appUpdateController?.attachInfoCallback()
    }

    override fun onStart() {
        // The alarm listener is attached before super.onStart. Each start may begin a new activity
        // session, and the model-load callback loads radar data when the remote flag asks for it.
        if (YoModel.isAlarmClockSupported) {
            val alarmService = YoHost.getInstance().alarmService
            alarmService.onAlarmStarted.addListener(alarmStartedListener)
            alarmService.isMainWindowActive = true
        }
        val startMs = System.currentTimeMillis()
        super.onStart()
        started = true
        updateActivitySession()
        if (appReady) {
            onStartAfterAppReady()
        }
        if (::win.isInitialized) {
            win.onStart()
        }
        RuConfigDownloadWorker.schedule()
        YoHost.getInstance().loadModel(object : Task2 {
            override fun run() {
                if (isDisposed()) {
                    return
                }
                if (YoModel.remoteConfig.getBoolean("radar_load_caps_on_main_window_open")) {
                    YoModel.radar.load()
                }
            }
        })
        val endMs = System.currentTimeMillis()
        if (debug) {
            Log2.log("MainFragment.onStart(), ms=" + (endMs - startMs))
        }
    }

    override fun onStop() {
        // Stores the stop time for updateActivitySession, detaches the alarm listener and forgets
        // a pending alarm before the window stops. The alarm controller may then finish the
        // activity.
        GeneralSettings.activityStopTimestamp = TimeFormat.now()
        if (YoModel.isAlarmClockSupported) {
            val alarmService = YoHost.getInstance().alarmService
            alarmService.isMainWindowActive = false
            alarmService.onAlarmStarted.removeListener(alarmStartedListener)
        }
        pendingAlarm = null
        if (debug) {
            Log2.log("MainFragment.onStop()")
        }
        started = false
        if (appReady) {
            onStopAfterAppReady()
        }
        if (::win.isInitialized) {
            win.onStop()
        }
        alarmController?.finishActivityIfNeeded()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each view creation schedules the notification check; a check already pending is kept.
        startValidateNotificationTask()
    }

    /**
     * Disposed fragments count nothing. Before app ready the window is only counted, and
     * afterAppReady later passes the count to the window; after app ready the window is told at
     * once.
     */
    fun onBeforeNativeWindowOpen() {
        Logger.log("onBeforeNativeWindowOpen()")
        if (isDisposed()) {
            return
        }
        childWindowCount++
        if (!appReady) {
            return
        }
        win.beforeNativeWindowOpen()
    }

    /**
     * Before app ready the press is not consumed. After that, in order: a running alarm swallows
     * it, then the test fragment, the search, the organizer back stack and the organizer
     * controller get a turn. Last comes the window, whose callback requests exit when it closed
     * nothing.
     */
    override fun onBackPressed(): Boolean {
        if (debug) {
            Log2.log("MainFragment.onBackPressed()")
        }
        if (!appReady) {
            return false
        }
        if (alarmController?.isAlarmServiceRunning() == true) {
            return true
        }
        val testFragment = childFragmentManager.findFragmentById(R.id.test_fragment_container)
        if (testFragment != null && testFragment.isVisible) {
            testController.toggleTestFragment()
            return true
        }
        val searchFragment = childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
        if (searchFragment != null && searchFragment.handleBackPressed()) {
            return true
        }
        val fragmentManager = childFragmentManager
        val organizerFragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (organizerFragment != null && organizerFragment is OrganizerFragment) {
            fragmentManager.popBackStack()
            return true
        }
        if (pritaVanController.onBackPressed()) {
            return true
        }
        // the window closes its own child windows first, the app exits only when nothing was closed
        win.onBackPressed { isWindowClosed: Boolean ->
            if (!isWindowClosed) {
                onExitRequested()
            }
        }
        return true
    }

    /**
     * Makes the new intent the activity's intent and parses its launch params into
     * pendingLaunchParams, applied on the next resume. It then runs handleIntent and forwards the
     * intent to the window.
     */
    override fun onAlarmIntent(intent: Intent) {
        val startMs = System.currentTimeMillis()
        if (debug) {
            Logger.log("MainFragment.onNewIntent(), action=" + intent.action)
        }
        requireActivity().intent = intent
        val launchParams = IntentInputParser()
        try {
            launchParams.handleIntent(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, Localizer.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        pendingLaunchParams = launchParams
        handleIntent(intent)
        win.onIntentReceived(intent)
        val endMs = System.currentTimeMillis()
        if (debug) {
            Logger.log("MainFragment.onCreateView(), ms=" + (endMs - startMs))
        }
    }

    /**
     * Marks the fragment resumed and runs an action code that arrived while it was not.
     */
    override fun refresh() {
        if (debug) {
            Log2.log("MainFragment.onPostResume()")
        }
        resumed = true
        val requestCode = pendingRequestCode
        if (requestCode != -1) {
            runMainAction(requestCode)
            pendingRequestCode = -1
        }
    }

    /**
     * Throws when no search fragment is attached. The result goes to the search controller first;
     * a result with a location id then goes to the back stack with its home flag.
     */
    fun onLocationSearchResult(result: LocationSearchResult) {
        val fragment = checkNotNull(getLocationSearchFragment())
        fragment.controller.onResultSelected(result)
        val locationId = result.locationId
        val isHome = result.isHome
        if (locationId != null) {
            backStackController.onLocationSelect(locationId, isHome)
        }
        win.landscapeView.renderer.requestRender()
    }

    /**
     * Only stores the focus state.
     */
    override fun onAlarmState(hasFocus: Boolean) {
        if (debug) {
            Log2.log("onWindowFocusChanged(), hasFocus=$hasFocus")
        }
        hasWindowFocus = hasFocus
    }

    /**
     * Runs once, on content ready, unless disposed. It syncs the native-window count and sets the
     * main location, launch count, FPS view, timers, touch and key listeners, and subscriptions
     * for the free edition. It then replays what waited: the onStart work, billing or the app
     * pause, the pending intent, the pending activity result (isFirstTime false), the organizer
     * result and a pending alarm.
     */
    fun afterAppReady() {
        Log2.debug("MainFragment", "afterAppReady")
        if (isDisposed()) {
            return
        }
        check(!appReady) { "App already started" }
        appReady = true
        if (childWindowCount != 0) {
            win.setNativeWindowCount(childWindowCount)
        }
        statisticsController.trackLaunchStats()
        setupAfterAppReady()
        YoAlarmInitReceiver.initAlarms(activity)
        val mainInfo = checkNotNull(win.model.location.mainInfo)
        setMainLocation(mainInfo)
        // Example: activitySessionCount 4, already raised by onStart, gives launchCount 5.
        val launchCount = GeneralSettings.activitySessionCount + 1L
        GeneralSettings.launchCount = launchCount
        Analytics2.setParam("launch_count", "" + launchCount)
        fpsViewController = FpsViewController(this)
        fpsViewController.start()
        hideSystemUiTimer.start()
        exitAdController.start()
        val renderer = win.renderer
        renderer.glSurfaceView.onTouch.add(touchListener)
        if (RsAndroidUtil.isKeyInputSupported()) {
            renderer.glSurfaceView.setOnKeyListener(keyListener)
        }
        if (YoModel.isFree) {
            val controller = SubscriptionController(this)
            subscriptionController = controller
            controller.start()
        }
        if (started) {
            onStartAfterAppReady()
        }
        // A paused fragment leaves billing to onResume, and pauses the app if no native window is
        // counted.
        if (isPaused()) {
            if (childWindowCount == 0) {
                onApplicationPause()
            }
        } else {
            checkBillingAndPendingActions()
        }
        updateSystemUiAfterReady()
        YoModel.options.onChange.add(optionsChangeListener)
        val intent = pendingIntent
        val handled: Boolean
        if (intent != null) {
            handled = afterAppReadyHandleIntent(intent)
            pendingIntent = null
        } else {
            handled = false
        }
        // The first guide starts only if no pending intent was handled, no launch is running, and
        // the device is neither TV nor automotive.
        if (!handled && !win.launchController.isLaunching() && !Devices.isTv && !RsAndroidUtil.isAutomotive()) {
            win.landscapeTask.startFirstGuide()
        }
        val result = pendingActivityResult
        if (result != null) {
            handleActivityResult(result.getRequestCode(), result.getResultCode(), result.getIntent(), false)
        }
        pritaVanController.flushPendingResult()
        testController.startDebugTests()
        if (DebugFlags.isDebug) {
            val task = FilePurgeManager.taskQueue
            task.onStartSignal.add(filePurgeTaskStartLogger)
            task.onFinishSignal.add(filePurgeTaskFinishLogger)
        }
        val alarm = pendingAlarm
        if (alarm != null) {
            alarmController?.handleAlarmInstance(alarm)
            pendingAlarm = null
        }
        if (YoModel.store == Store.HUAWEI) {
            appUpdateController?.startUpdateSession(0) { _ ->
                Logger.log("testAppUpdate(), callback")
            }
        }
        if (DebugFlags.isTesting) {
            startTestingActions()
        }
        fiveStarDialogController.setRatingThreshold(YoModel.remoteConfig.getLongParameter("five_star_trick_min_stars").toInt())
    }

    /**
     * TV hides the status bars with swipe-to-show through the compat controller. Elsewhere the
     * flag set is 5380 when the system UI should hide and 0 otherwise. Immersive mode replaces it
     * with 5894, and forced full-screen activities add the immersive flag. The insets padding is
     * applied before the main-thread assertion.
     */
    fun updateSystemUi() {
        val window = requireActivity().window
        if (YoModel.isSberDevice) {
            val decorView = window.decorView
            // Sber devices get only this flag and skip insets.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
            return
        }
        updateInsetsPadding()
        AppContext.mainThread.assertThread()
        if (Devices.isTv) {
            val controller = WindowInsetsControllerCompat(window, mainContentLayout)
            controller.hide(WindowInsetsCompat.Type.statusBars())
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            return
        }
        var flags = if (shouldHideSystemUi()) 5380 else 0
        if (GeneralOptions.isImmersiveMode) {
            flags = 5894
        }
        if (YoModel.toForceFullScreenActivities) {
            flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
        mainContentLayout.systemUiVisibility = flags
    }

    /**
     * Location and other runtime permissions go under permission request code 2.
     */
    @TargetApi(23)
    fun requestPermissionsWithCallback(permissions: Array<String>, callback: PermissionCallback) {
        permissionUiController.requestPermissionsWithCallback(2, permissions, callback)
    }

    /**
     * The import runs as a ThreadTask with the GL thread controller. LandscapeImportTaskFactory
     * builds it and opens the landscape when it finishes.
     */
    private fun createLoadTask(landscapeUri: Uri): Task {
        return ThreadTask(win.glThreadController, LandscapeImportTaskFactory(landscapeUri, this))
    }

    private fun onStopAfterAppReady() {
        appIndexController?.stopIndexing()
    }

    /**
     * Null when no search fragment is attached; a fragment of another type in that container makes
     * the cast throw.
     */
    private fun getLocationSearchFragment(): LocationSearchFragment? {
        return childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
    }

    private fun updateSystemUiAfterReady() {
        updateSystemUi()
    }

    /**
     * The landscape loader gets the task on the GL thread.
     */
    private fun onLandscapeTask(task: Task, openRemoteLandscape: Boolean) {
        win.glThreadController.post(object : Task2 {
            override fun run() {
                win.renderer.landscapeLoader.load(task, openRemoteLandscape)
            }
        })
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun setupAfterAppReady() {
    }

    /**
     * Same as openSubscriptionActivity, so it also needs app ready.
     */
    fun openSubscription(source: Int) {
        openSubscriptionActivity(source)
    }

    /**
     * Full-screen capability decides the tablet layout; shouldHideSystemUi depends on it.
     */
    fun isTabletLayout(): Boolean {
        return RsAndroidUtil.isFullScreenCapable(requireContext())
    }

    @TargetApi(16)
    fun openLiveWallpaper() {
        openLiveWallpaperChooser()
    }

    fun share() {
        shareController.share()
    }

    /**
     * Undoes showProgress; UriImportFinishListener calls it when a migration ends.
     */
    fun hideProgress() {
        progressView.visibility = View.GONE
    }

    fun isAppReady(): Boolean {
        return appReady
    }

    /**
     * Window events for the window's listeners (MainWindow relays each to its updateSignal).
     */
    val eventBus = EventBus()

    /**
     * The open task of the last imported landscape, kept in landscapeView so that onDestroyView
     * cancels it too.
     */
    internal var landscapeLoadTask: OpenLandscapeTask?
        get() = landscapeView
        set(value) {
            // Writes through to landscapeView, the field that onDestroyView cancels.
            landscapeView = value
        }

    /**
     * The window reports the orientation it now has. A change updates the system UI and is
     * dispatched like one seen in onConfigurationChanged().
     */
    fun applyOrientation(orientation: Int) {
        if (this.orientation == orientation) {
            return
        }
        this.orientation = orientation
        updateSystemUi()
        onOrientationChange.dispatch()
        // The window's listeners on eventBus also get the new orientation value.
        eventBus.dispatch(orientation)
    }

    val mainLocation: LocationInfo
        /**
         * Throws like getMainLocation; the JVM getter is named requireMainLocation.
         */
        @JvmName("requireMainLocation") get() = getMainLocation()

    @JvmName("requireTestController")
    fun getTestController(): TestController = testController

    @JvmName("requireOverflowMenuController")
    fun getOverflowMenuController(): OverflowMenuController = overflowMenuController

    @JvmName("requirePritaVanController")
    fun getPritaVanController(): PritaVanController = pritaVanController

    /**
     * Each call builds a new NoticeController; WindowController and StoreController below work the
     * same way.
     */
    fun getNoticeController(): NoticeController = NoticeController(this)

    /** The app update's session (the update guide starts it). */
    val ratingController: AppUpdateController?
        get() = appUpdateController

    /** The update the store offers, once its flow has been started; null before. */
    val appUpdateInfo: UpdateInfo?
        get() = appUpdateController?.getUpdateInfo()

    /** The landscape editor shows its landscape again (the window's refreshEditLandscape). */
    fun refreshEditLandscape() {
        win.refreshEditLandscape()
    }

    /** The fragment's activity is gone or destroyed. */
    fun isActivityDestroyed(): Boolean = activity?.isDestroyed ?: true

    fun getWindowController(): WindowController = WindowController(this)

    fun getStoreController(): StoreController = StoreController(this)

    /** The window's title shows the account: the app's name while the account screen is open. */
    fun setTitleAccount() {
        requireActivity().title = Localizer.appName()
    }

    fun showSettings() {
        openOptionsActivity()
    }

    fun showAbout() {
        // Counts the native window, then starts About. The one-shot listener registered right
        // after the start closes the count for live results.
        onBeforeNativeWindowOpen()
        activityResultController.startFromFragmentDefault(this, Intent(activity, AboutActivity::class.java))
        activityResultController.resultEvent.once(object : EventListener<ActivityResultController.ActivityResult?> {
            override fun onEvent(value: ActivityResultController.ActivityResult?) {
                val result = value as ActivityResultController.ActivityResult
                if (result.results[0] as Boolean) {
                    onAfterNativeActivityClosed()
                }
            }
        })
    }

    fun showRate() {
        requestReviewOrRate()
    }

    fun showDebugMenu() {
        win.debugController.open()
    }

    /**
     * This and onBeforeNativePopupOpen both count a popup as a native window;
     * onAfterNativePopupClosed undoes the count.
     */
    fun onBeforeNativePopupShown() {
        onBeforeNativeWindowOpen()
    }

    fun onBeforeNativePopupOpen() {
        onBeforeNativeWindowOpen()
    }

    fun shareLandscape() {
        share()
    }

    fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        requestPermissionsWithCallback(permissions, callback)
    }

    /**
     * This and the two wrappers below are private bridges called by UriImportFinishListener and
     * ReloadMainScreenTask.
     */
    private fun setLandscapeTask(task: Task, openRemoteLandscape: Boolean) {
        onLandscapeTask(task, openRemoteLandscape)
    }

    private fun createLandscapeTask(landscapeUri: Uri): Task {
        return createLoadTask(landscapeUri)
    }

    private fun invokeSetupListeners() {
        addWindowListeners()
    }

    companion object {
        /**
         * Turns on the extra lifecycle logging guarded by if (debug).
         */
        @JvmField
        var debug = false
    }

    /**
     * request.callback must be a LocationPermissionCallback, or the cast throws. The permission
     * counts as granted only for a non-empty result with every entry granted.
     */
    class PermissionResultCallback(private val request: PermissionDialogRequest) : PermissionCallback {
        override fun onPermissionResult(grantResults: IntArray) {
            val callback = request.callback
            val locationCallback = callback as LocationPermissionCallback
            locationCallback.setPermissionGranted(grantResults.isNotEmpty() && PermissionUtils.allGranted(grantResults))
            locationCallback.onPermissionResult(grantResults)
        }
    }
    /**
     * Sets the view to GONE on any event; hideSplashView uses it for the end of the splash fade.
     */
    class HideViewListener(private val view: View) : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            view.setVisibility(View.GONE)
        }
    }

    /**
     * Logs only; subscribed in debug builds from afterAppReady until onDestroyView.
     */
    class FilePurgeTaskFinishLogger : EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            Log2.debug("FilePurgeManager.runningFileTasks.finish")
        }
    }

    class FilePurgeTaskStartLogger : EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            Logger.debug("FilePurgeManager.runningFileTasks.start")
        }
    }

    /**
     * Builds an import task keyed by the URI string. Its finish listener opens the imported
     * landscape in the renderer.
     */
    class LandscapeImportTaskFactory(
        private val uri: Uri,
        private val fragment: MainFragment,
    ) : TaskBuilder {
        override fun build(): Task {
            val resolvedId = uri.toString()
            val task = LandscapeImportTask(resolvedId)
            task.onFinishSignal.addListener(
                object : EventListener<TaskEvent> {
                    override fun onEvent(event: TaskEvent) {
                        // A null result is logged and ends the listener, before the cancel and
                        // disposal checks.
                        val loadTask = task.getResult()
                        val info = loadTask
                            ?: run {
                                Log2.error("landscape import error")
                                return
                            }
                        if (task.isCancelled()) {
                            return
                        }
                        if (fragment.isDisposed()) {
                            return
                        }
                        // Cancel a landscape load that is still in progress before opening the imported one
                        val oldLandscapeLoadTask = fragment.landscapeLoadTask
                        if (oldLandscapeLoadTask != null && oldLandscapeLoadTask.isRunning()) {
                            oldLandscapeLoadTask.cancel()
                        }
                        Log2.info("MainFragment", "importing landscape finished - $info")
                        val main = fragment.win.renderer.stage.landscape.context
                        val landscapeLoadTask = OpenLandscapeTask(main, info)
                        // Stored on the fragment so the next import and onDestroyView can cancel
                        // it.
                        fragment.landscapeLoadTask = landscapeLoadTask
                        landscapeLoadTask.reloadRequested = false
                        fragment.win.renderer.landscapeController.openLandscape(landscapeLoadTask, true)
                        // The main location selects the landscape on the main thread, again only
                        // while the fragment is not disposed.
                        AppContext.mainThread.post {
                            if (fragment.isDisposed()) {
                                return@post
                            }
                            fragment.win.model.location.mainSelectLandscape(info)
                        }
                    }
                }
            )
            return task
        }
    }

    /**
     * Hides the progress shown during migration even after disposal, then starts the actual
     * import.
     */
    class UriImportFinishListener(
        private val fragment: MainFragment,
        private val uri: Uri
    ) : EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            fragment.hideProgress()
            if (fragment.isDisposed()) {
                return
            }
            fragment.setLandscapeTask(fragment.createLandscapeTask(uri), true)
        }
    }

    /**
     * Posted to the GL thread from appReadyListener; does nothing once disposed.
     */
    class ReloadMainScreenTask(private val fragment: MainFragment) : Task2 {
        override fun run() {
            if (fragment.isDisposed()) {
                return
            }
            fragment.invokeSetupListeners()
        }
    }

    /**
     * A one-shot consumer for the live wallpaper chooser result; it does nothing with the result.
     */
    class NoOpEventListener : EventListener<ActivityResultController.ActivityResult?> {
        override fun onEvent(event: ActivityResultController.ActivityResult?) {
        }
    }

    /**
     * A one-shot consumer for the generic chooser's result; it ignores the result.
     */
    class NoOpStatusListener : EventListener<ActivityResultController.ActivityResult?> {
        override fun onEvent(event: ActivityResultController.ActivityResult?) {
        }
    }

    class NoOpObjectListener : EventListener<Any> {
        override fun onEvent(event: Any) {
        }
    }

    /**
     * Opens the launch landscape id through the back stack only when it differs from the main
     * location's resolved id.
     */
    class ResolvedIdCheckAction(
        private val fragment: MainFragment,
        private val resolvedId: String,
    ) : () -> Unit {
        override fun invoke() {
            if (fragment.isDisposed()) {
                return
            }
            val mainResolvedId = fragment.win.model.location.mainResolvedId
            if (mainResolvedId == resolvedId) {
                return
            }
            fragment.backStackController.open(resolvedId)
        }
    }

    /**
     * Posted from locationChangeListener. It refreshes mainLocationInfo from the model on the main
     * thread and throws if the model has no main info.
     */
    private class MainLocationInfoAction(private val fragment: MainFragment) : () -> Unit {
        override fun invoke() {
            if (fragment.isDisposed()) {
                return
            }
            fragment.setMainLocation(checkNotNull(fragment.win.model.location.mainInfo))
        }
    }
}
