/*
 * Creates and holds the single process-wide host object. Construction installs the analytics and
 * crash sinks and the edition, then runs initApp to set debug flags, global services, storage,
 * options, lifecycle callbacks and the screen receiver. loadModel starts one shared HostLoadTask,
 * and onHostLoad runs when it finishes. onHostLoad builds the work watcher, hooks listeners onto
 * the options, the weather cache and the location repository, selects the home location, sets up
 * ads for the free edition and starts the notification and alarm controllers. initModel must run
 * before that load finishes, because onHostLoad reads model.
 */
package app.host

import app.activity.BaseFragment
import app.activity.BaseHostActivity
import ads.AdvertisingAccess
import ads.AndroidInterstitialOwner
import ads.AndroidRewardedVideoOwner
import alarm.AlarmController
import appcore.ReviewServiceFactory
import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Debug
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.YoWindowApp
import app.auth.google.GoogleAuthClient
import billing.IAndroidBillingService
import com.google.android.gms.tasks.Task as GmsTask
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import app.common.Task2
import yo.app.view.ads.AppOpenAdOwner
import app.common.AnalyticsSink
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import core.RenderFlags
import app.common.Scheduler
import crash.NativeCrashFlags
import app.device2.DeviceOrientation
import app.widget.util.WidgetHelper
import app.state.Devices
import flags.LogFlags
import app.globals.AppServices
import app.globals.SafStorage
import app.globals.SignInClientAccess
import app.provider.ProviderHolder
import app.notification.LandscapeNotificationController
import app.log.Logger
import app.startup.HostLoadTask
import app.startup.LocationCleaner
import model.HostModel
import permission.ui.ContextPermissionChecker
import app.common.AppContext
import runtime.RuntimeFlags
import power.PowerFlags
import power.PowerHelper
import provider.ProviderRegistry
import app.rain.RainNotificationController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import yo.wallpaper2.FeatureFlags
import settings.WallpaperOptions
import yo.lib.mp.model.options.OptionsLoadTask
import yo.lib.mp.model.billing.BillingServiceFactory
import rs.lib.mp.event.Signal
import app.display.DisplayUtils
import app.display.DisplayUtils2
import temperature.TemperatureLeapNotificationController
import text.StringUtils
import app.sound.DelayTimer
import app.sound.TimeFormat
import app.debug.MainFragment
import app.util.IntFormat
import app.util.ThreadChecks
import wallpaper.WallpaperSettings
import widget2.WidgetHost
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationService
import yo.host.service.OngoingNotificationServiceController
import yo.host.worker.RuConfigDownloadWorker
import yo.host.worker.WeatherJobController
import yo.lib.mp.model.Edition
import yo.lib.mp.model.Store
import yo.lib.mp.model.Version
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.location.GeoLocationMonitor
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherManager
import yo.notification.rain.WeatherUpdateWorker
import yo.wallpaper.WallpaperController

/**
 * The constructor is private and is reached only through initialize. The first step of init stores
 * the instance in ourInstance, so getInstance works even when the NaN check fails and initApp is
 * skipped. Kotlin runs property initializers and init blocks in the order they are written. Fields
 * declared above init are therefore ready when init runs, and the listeners declared below it are
 * not.
 */
class YoHost private constructor(application: YoWindowApplication) {
    /**
     * Set only by decrementActivityCount when its recordTime argument is true, using
     * TimeFormat.now().
     */
    var sessionStartTime: Long = 0
        private set
    /**
     * Assigned only in onHostLoad, so reading it before the host load finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var widgetSelectionController: WallpaperSettings
        private set
    /**
     * Seeded from the resources in initApp and rewritten only when onConfigurationChanged sees
     * night mode flip, so only its night bits are compared.
     */
    private var uiMode = 0
    /**
     * Stays ORIENTATION_PORTRAIT when initApp cannot read a configuration; otherwise it holds the
     * last orientation seen.
     */
    private var orientation = 0
    /**
     * Holds the LandscapeNotificationController that onHostLoad starts; it is null until then.
     */
    private var weatherDataController: LandscapeNotificationController? = null
    /**
     * While this is false, the constructor and initApp skip the method-tracing calls around
     * startup.
     */
    private var tracingEnabled = false
    /**
     * Does the same for the method tracing that brackets onHostLoad.
     */
    private var loadTracingEnabled = false

    /**
     * Assigned in initApp and fed every configuration change before the orientation and night-mode
     * checks run.
     */
    lateinit var localeController: LocaleController
    lateinit var temperatureLeapNotificationController: TemperatureLeapNotificationController
        private set
    lateinit var rainNotificationController: RainNotificationController
        private set
    /**
     * Created on first use by idleTimerListener and then reused, so each process holds at most one
     * timer.
     */
    private var idleTimer: DelayTimer? = null
    lateinit var alarmController: AlarmController
        private set
    /**
     * Set only when YoModel.areNotificationsAvailable, and the same object goes into
     * AppServices.session; every use goes through ?. because it can stay null.
     */
    var notificationService: OngoingNotificationServiceController? = null
        private set
    /**
     * Started at the end of onHostLoad; it is null before that.
     */
    private var pendingLoad: PendingLoadTask? = null

    @JvmField
    var startupFlag: Boolean = false

    /**
     * Set by initModel. onHostLoad reads model.locationManager and calls model.start(), so
     * initModel has to run before the HostLoadTask finishes.
     */
    lateinit var model: HostModel
    /**
     * At most one load task exists per host; loadModel creates it once and hands back the same
     * task on every call.
     */
    private var loadTask: HostLoadTask? = null
    /**
     * A CompositeTask in watcher mode, created in onHostLoad. The cache save, options save and
     * location write listeners add their tasks to it. whenWorkFinished reads it, so calling that
     * before the load finishes throws on the lateinit.
     */
    private lateinit var workWatcher: CompositeTask
    /**
     * Holds the id of the location service now in use. optionsChangeListener compares the options
     * against it so the service is rebuilt only when the id changes.
     */
    private lateinit var geoLocationServiceId: String
    lateinit var jobsController: WeatherJobController
        private set
    var activityLifecycleCallbacks: ActivityLifecycleCallbacks? = null
        private set
    lateinit var applicationBackgroundMonitor: ApplicationBackgroundMonitor
    private var startupJobs: StartupJobsController? = null
    lateinit var filesPurgeController: FilesPurgeController
        private set
    /**
     * Holds the last known screen state. Because screenReceiver compares against it, the on and
     * off signals fire only on a real change.
     */
    private var screenOn = false
    /**
     * Changed only through incrementActivityCount and decrementActivityCount; isActive reports
     * whether it is non-zero.
     */
    private var activityCount = 0
    /**
     * Toggled by pauseBackground and resumeBackground. Nothing here acts on it other than
     * isBackgroundPaused.
     */
    private var backgroundPaused = false
    val startSignalPool: Signal<Any> = Signal()
    /**
     * Dispatched with a null argument when the activity count crosses between zero and one in
     * either direction.
     */
    var beforeSaveSignal: Signal<Any?> = Signal()
        private set

    @JvmField
    var screenOnSignal: Signal<Event> = Signal()

    @JvmField
    var screenOffSignal: Signal<Event> = Signal()

    @JvmField
    var nightModeSignal: Signal<Event> = Signal()

    @JvmField
    var launchListener: Scheduler = AsyncAppOpenAdResources()

    fun getLaunchListener(): Scheduler = launchListener
    val reviewServiceFactory = ReviewServiceFactory()

    /**
     * A Kotlin property getter already takes the JVM name getRainNotificationController, so this
     * function is renamed to avoid a clashing signature.
     */
    @JvmName("requireRainNotificationController")
    fun getRainNotificationController(): RainNotificationController = rainNotificationController

    /**
     * Renamed for the same reason as the rain getter: the property getter already owns the plain
     * JVM name.
     */
    @JvmName("requireTemperatureLeapNotificationController")
    fun getTemperatureLeapNotificationController(): TemperatureLeapNotificationController = temperatureLeapNotificationController

    /**
     * The context property below already compiles to getContext on the JVM, so this function is
     * exposed as requireContext.
     */
    @JvmName("requireContext")
    fun getContext(): Context = context
    /** Set once the user was asked for background location on the main screen. */
    var isBackgroundLocationGuideRequested = false
    /** True while the process is shutting down; leak checks on window teardown are skipped then. */
    var isExiting = false
    /** The alarm clock's ringing state as the main window sees it. */
    val alarmService: AlarmController
        get() = alarmController
    /**
     * Built by AppOpenAdOwnerFactory the first time appOpenAdOwner() is called. Kotlin's default
     * lazy is synchronized, so concurrent first calls still build a single owner.
     */
    private val lazyScope: Lazy<AppOpenAdOwner> = lazy(AppOpenAdOwnerFactory)

    /**
     * This one factory supplies the analytics and crash sinks, location services, sign-in clients,
     * the map factory and the remote config source. It is declared above init, so it is already
     * built when init uses it.
     */
    @JvmField
    var locationRepositoryFactory: ServiceFactory = ServiceFactory()
    /**
     * initApp reads the advertising object from it for the free edition and throws when that is
     * null.
     */
    private var widgetProvider: ProviderHolder = ProviderHolder()
    /**
     * The WidgetHost is built by WeatherManagerProvider on the first read of settings. In
     * onHostLoad, the call to settings.start() is that first read unless something read settings
     * earlier.
     */
    private val settingsLazy: Lazy<WidgetHost> = lazy(WeatherManagerProvider(application))
    /**
     * As a HashSet it keeps one entry per listener, however many times the listener is added, and
     * it calls listeners in no fixed order.
     */
    private val orientationListeners: MutableSet<OrientationListener> = HashSet()

    /**
     * Registered in initApp only when Devices.isScreenReceiverSupported. Otherwise screenOn keeps
     * the value it was seeded with and the screen signals never fire.
     */
    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == Intent.ACTION_SCREEN_ON) {
                // On SCREEN_ON the code re-reads the real display state instead of trusting the
                // action. If the display still reads off while screenOn was true, this branch
                // dispatches screenOffSignal.
                val isScreenOn = DisplayUtils2.isScreenOn(context)
                if (screenOn != isScreenOn) {
                    screenOn = isScreenOn
                    if (isScreenOn) {
                        screenOnSignal.dispatch()
                    } else {
                        screenOffSignal.dispatch()
                    }
                }
                // Returns here so a SCREEN_ON broadcast never reaches the off branch below.
                return
            }
            // Acts only when the screen was last known to be on, so repeated SCREEN_OFF broadcasts
            // dispatch screenOffSignal once.
            if (Intent.ACTION_SCREEN_OFF == action && screenOn) {
                screenOn = false
                screenOffSignal.dispatch()
            }
        }
    }

    private val application: YoWindowApplication
    private var adCallbacks: AnalyticsSink
    private var adBroadcaster: app.common.Logger
    /**
     * Holds the error from the NaN check. When it is non-null, initApp is skipped and getInitError
     * returns it.
     */
    var initException: Exception? = null
        private set

    init {
        ourInstance = this
        this.application = application
        // testMode is forced off before initApp derives the activity, fragment and logger flags
        // from it.
        DebugFlags.testMode = false
        // The analytics and crash sinks are installed before anything below can log an event or
        // report an error.
        adCallbacks = locationRepositoryFactory.createAnalyticsSink()
        Analytics2.setAnalyticsService(adCallbacks)
        adBroadcaster = locationRepositoryFactory.createCrashSink()
        CrashReporter.setSink(adBroadcaster)
        AppContext.init("yo.app", application)
        configureEdition()
        // Kept in the companion; initApp logs the milliseconds elapsed since this moment.
        initStartMs = System.currentTimeMillis()
        if (tracingEnabled) {
            // The trace buffer size is 80 * 1024 * 1024 = 83,886,080 bytes.
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024)
        }
        // This is scheduled before the NaN check, so it runs even when initialization stops there.
        RuConfigDownloadWorker.schedule()
        initException = createNanTestException()
        if (initException == null) {
            initApp()
        }
    }

    /**
     * Added to options.onChange in onHostLoad. Because it is declared after init, it does not
     * exist yet during initApp.
     */
    private val optionsChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Below API 31 every options change refreshes the ongoing notification.
            if (Build.VERSION.SDK_INT < 31) {
                notificationService?.refresh()
            }
            val locationServiceId = DebugOptions.locationServiceId
                ?: GeoLocationMonitor.defaultGeoLocationServiceId
            // Only a changed id builds a new location service. For example, when the debug
            // override is cleared and the default id equals the stored id, nothing is rebuilt.
            if (!StringUtils.areEqual(geoLocationServiceId, locationServiceId)) {
                geoLocationServiceId = locationServiceId
                val locationManager = model.locationManager
                val locationService = locationRepositoryFactory.createLocationService(application, geoLocationServiceId)
                locationManager.geoLocationMonitor.setLocationService(locationService)
            }
        }
    }

    /**
     * Added to the weather cache's onSaveTaskLaunch, so each cache save task joins workWatcher.
     */
    private val taskAddListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // The cast assumes every event from that signal is a TaskEvent; any other type throws
            // ClassCastException.
            val task = (event as TaskEvent).task
            workWatcher.add(task)
        }
    }

    /**
     * Added to options.onSaveTaskLaunch. Besides joining workWatcher, each options save arms the
     * idle timer when it finishes.
     */
    private val taskSaveListener: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            val task = event.task
            workWatcher.add(task)
            task.onFinishSignal.once(idleTimerListener)
        }
    }

    /**
     * Added to the location repository's write transaction onStartSignal, so every write
     * transaction joins workWatcher.
     */
    private val loadStartListener: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            val task = (event as TaskEvent).task
            workWatcher.add(task)
        }
    }

    /**
     * Runs after each options save finishes. The timer is built on first use with a 20000 ms delay
     * and a ViewRefreshListener on its tick. Calling reset and then start restarts the one timer
     * rather than stacking a second one.
     */
    private val idleTimerListener: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            var timer = idleTimer
            if (timer == null) {
                timer = DelayTimer(20000L, 1)
                idleTimer = timer
                timer.onTick.add(ViewRefreshListener(this@YoHost))
            }
            timer.reset()
            timer.start()
        }
    }

    /**
     * Reading this property builds the WidgetHost through settingsLazy the first time.
     */
    val settings: WidgetHost
        get() = settingsLazy.value

    /**
     * Called from initApp only when DebugFlags.debug is true. It switches off the extra,
     * verbose-network, verbose-task and no-cache flags and turns error reporting on.
     */
    private fun disableDebugFlags() {
        DebugFlags.extraDebug = false
        DebugFlags.verboseNetwork = false
        DebugFlags.verboseTasks = false
        YoRemoteConfig.DEBUG_NO_CACHE = false
        DebugFlags.reportErrors = true
    }

    private fun initApp() {
        // If the resources or the configuration is null, the orientation stays portrait and uiMode
        // stays 0. The problem is reported to CrashReporter rather than thrown.
        orientation = Configuration.ORIENTATION_PORTRAIT
        val resources = application.resources
        if (resources != null) {
            val config = resources.configuration
            if (config != null) {
                orientation = config.orientation
                uiMode = resources.configuration.uiMode
            } else {
                CrashReporter.report(IllegalStateException("myApplication.getResources().getConfiguration() is null"))
            }
        } else {
            CrashReporter.report(IllegalStateException("myApplication.getResources() is null"))
        }

        // Both flags come from what configureEdition set. With RELEASE true and store BETA, debug
        // is false and beta is true, so disableDebugFlags is skipped and RenderFlags.debug is set.
        DebugFlags.debug = !Version.RELEASE
        val store = YoModel.store
        DebugFlags.beta = store == Store.BETA || !Version.RELEASE
        MainFragment.debug = true
        // With testMode false, activity debugging and fragment logging are on and YoWindowApp
        // logging is off.
        BaseHostActivity.debugEnabled = !DebugFlags.testMode
        BaseFragment.logEnabled = !DebugFlags.testMode
        YoWindowApp.logEnabled = DebugFlags.testMode
        WallpaperController.debug = true
        PowerFlags.debug = true
        LogFlags.enabled = true
        if (DebugFlags.debug) {
            disableDebugFlags()
        }
        if (DebugFlags.beta) {
            RenderFlags.debug = true
        }
        // Each activity gets its own sign-in client from locationRepositoryFactory; the result may
        // be null.
        AppServices.signInClientAccess = object : SignInClientAccess {
            override fun create(activity: Activity): GoogleAuthClient? {
                return locationRepositoryFactory.createActivityHelper(activity)
            }
        }
        AppServices.dynamicLinks = LandscapeUriResolver()
        AppServices.fileProviderAuthority = "yo.app.fileprovider"
        if (DebugFlags.beta) {
            Log2.log("Host", "init: using scoped storage " + SafStorage.isSafAvailable())
        }
        // One LandscapeStorage instance is shared by AppServices, YoStorage and
        // SafStorage.storageAccess.
        AppServices.landscapeStorage = LandscapeStorage()
        YoStorage.landscapeStorage = AppServices.landscapeStorage
        SafStorage.storageProvider = DeviceOrientation(application)
        SafStorage.storageMigrator = ContextPermissionChecker(application)
        SafStorage.storageAccess = AppServices.landscapeStorage
        // With the flags set above, debug and testMode are both false, so this turns the logger
        // off.
        Logger.setEnabled(DebugFlags.debug || DebugFlags.testMode)
        if (DebugFlags.beta) {
            enableNotificationServiceDebug()
        }
        OngoingNotificationService.loggingEnabled = true
        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644
        localeController = LocaleController()
        // For the free edition an advertising object is required; a null from widgetProvider
        // throws IllegalStateException and stops initApp at this point.
        if (YoModel.isFree) {
            val advertising = widgetProvider.getAdvertising()
                ?: throw IllegalStateException("Required value was null.")
            YoAdvertisingAccess.advertising = advertising
        }
        // The options object gets its load task here but is not loaded here.
        val options: Options = WallpaperOptions()
        YoModel.options = options
        options.loadTask = OptionsLoadTask(options)
        var s = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT
        // Memory figures are divided by 1024 * 1024, so a maxMemory of 268,435,456 bytes logs as
        // 256MB.
        s += ", total memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB" + ", memory consumed: " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB"
        s += ", flavor: unlimitedBeta"
        if (!DebugFlags.testMode) {
            Log2.info(s + ", arch: " + System.getProperty("os.arch"))
        }
        AppServices.mapFactory = locationRepositoryFactory.createMapFactory()
        val remoteConfigSource = locationRepositoryFactory.createRemoteConfigSource()
        YoModel.remoteConfig = YoRemoteConfig(remoteConfigSource)
        // The callbacks are registered on the application, so they observe every activity from
        // this point on.
        val activityLifecycleCallbacks = ActivityLifecycleCallbacks()
        this.activityLifecycleCallbacks = activityLifecycleCallbacks
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        if (YoModel.areNotificationsAvailable) {
            OngoingNotificationServiceController().also { AppServices.session = it; notificationService = it }
        }
        ApplicationBackgroundMonitor().also { it.start(); applicationBackgroundMonitor = it }
        val applicationContext = application.applicationContext
        // screenOn is seeded before the receiver is registered, so the first broadcast is compared
        // against the real state.
        screenOn = DisplayUtils2.isScreenOn(applicationContext)
        if (Devices.isScreenReceiverSupported) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            application.applicationContext.registerReceiver(screenReceiver, filter)
        }
        AlarmService.debug = DebugFlags.debug
        AlarmStateManager.debug = DebugFlags.debug
        // Alarm state events are forwarded to trackEvent, which logs them under the category with
        // action and label params.
        AlarmStateManager.eventTracker = { category, action, label -> trackEvent(category, action, label) }
        PowerHelper.setMainActivityClass(MainActivity::class.java)
        ProviderRegistry.setAuthority("yo.app.deskclock.provider")
        if (tracingEnabled) {
            Debug.stopMethodTracing()
        }
        // A missing resource is stored in AppContext.resourcesLoadError. onHostLoad later accepts
        // a load error only when this value is set, and the deferred notification and job setup is
        // skipped.
        val resourceError = checkResourcesLoaded()
        if (resourceError != null) {
            AppContext.resourcesLoadError = Resources.NotFoundException(resourceError)
            Log2.log("Host", "init: failedToLoadResources!")
        }
        // Only ExceptionInInitializerError and NullPointerException from building or installing
        // the singleton are caught and reported; any other throwable leaves initApp.
        val builder = Picasso.Builder(application)
        try {
            Picasso.setSingletonInstance(builder.build())
        } catch (exception: ExceptionInInitializerError) {
            CrashReporter.report(exception)
        } catch (exception: NullPointerException) {
            CrashReporter.report(exception)
        }
        Log2.info("Host.init(), ms=" + (System.currentTimeMillis() - initStartMs))
    }

    /**
     * The store is assigned twice in a row, so it reads BETA after this runs. Version.RELEASE is
     * set here before initApp derives the debug and beta flags from it.
     */
    private fun configureEdition() {
        YoModel.edition = Edition.UNLIMITED
        Version.RELEASE = true
        YoModel.store = Store.PLAY_STORE
        YoModel.store = Store.BETA
        val yoModel = YoModel
        yoModel.landscapeManager.randomController = AndroidRandomLandscapeController(yoModel.landscapeManager)
        // The billing service is created only for the free edition. For any store other than
        // APPBAZAR it is cast to IAndroidBillingService, and the cast throws if the service has
        // another type.
        if (YoModel.isFree) {
            yoModel.billingService = BillingServiceFactory().create()
            if (YoModel.store != Store.APPBAZAR) {
                val billingService = yoModel.billingService as IAndroidBillingService
                billingService.setDebug(false)
            }
        }
    }

    fun getInitError(): Exception? {
        return initException
    }

    /**
     * Returns the application itself, which every Context-taking call in this class receives.
     */
    val context: Context
        get() = application

    @SuppressLint("ObsoleteSdkInt")
    private fun onHostLoad(task: Task) {
        val loadTask = task as HostLoadTask
        // A failed load is accepted only when checkResourcesLoaded recorded a missing resource.
        // Otherwise check throws IllegalStateException carrying the task's error text.
        if (loadTask.error != null) {
            check(AppContext.resourcesLoadError != null) { loadTask.error.toString() }
            return
        }
        Log2.info("Host.onLoad(), launchCount=" + GeneralSettings.activitySessionCount + ", this=" + this)
        ThreadChecks.assertMainThread()
        if (loadTracingEnabled) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024)
        }
        System.currentTimeMillis()
        TimeFormat.setGmtCorrectionMinutes(GeneralOptions.gmtCorrectionMinutes)
        val currentVersionCode = Devices.getVersionCode()
        val lastVersionCode = GeneralSettings.lastVersionCode
        // -1 stands for an unknown version code. For example, if current is 700 and last is 650,
        // 700 is stored and the remote config download timestamp is reset. If last is -1, 700 is
        // stored without a reset. If current is -1, nothing changes.
        if (currentVersionCode != -1L && currentVersionCode != lastVersionCode.toLong()) {
            GeneralSettings.lastVersionCode = currentVersionCode.toInt()
            if (lastVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp()
            }
        }
        // The watcher is created before the cache, options and repository listeners are added, so
        // none of them can reach an unset workWatcher.
        val workWatcher = CompositeTask()
        workWatcher.watcher = true
        this.workWatcher = workWatcher
        if (DebugFlags.debug) {
            WidgetHelper.initialize(application)
        }
        if (DebugFlags.debug && YoModel.store != Store.HUAWEI) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onFirebaseToken(task) }
        }
        // A failure while reading the license manager is reported and does not abort the rest of
        // the load.
        try {
            Analytics2.setParam("subscription_powered", IntFormat.formatBoolean(YoModel.licenseManager.isSubscriptionPowered))
        } catch (exception: Exception) {
            CrashReporter.report(exception)
        }
        // Fixed to false, so native crash reporting is always enabled.
        val isNativeCrashDevice = false
        Log2.info("isNativeCrashDevice=$isNativeCrashDevice")
        NativeCrashFlags.enabled = !isNativeCrashDevice
        YoModel.remoteConfig.start()
        // LandscapeInfoCollection.get has to find both ids for these promo drawables to be
        // assigned.
        LandscapeInfoCollection.get("com.yowindow.station").manifest.drawableId = yo.app.R.drawable.station_promo_512
        LandscapeInfoCollection.get("com.yowindow.ocean").manifest.drawableId = yo.app.R.drawable.ocean_promo_512
        StartupJobsController().also { it.start(); startupJobs = it }
        val yoModel = YoModel
        yoModel.licenseManager.start()
        WeatherManager.getCache().onSaveTaskLaunch.add(taskAddListener)
        val locationManager = model.locationManager
        FilesPurgeController().also { filesPurgeController = it }
        yoModel.options.onChange.add(optionsChangeListener)
        yoModel.options.onSaveTaskLaunch.add(taskSaveListener)
        locationManager.repository.writeTransactionTask.onStartSignal.add(loadStartListener)
        geoLocationServiceId = DebugOptions.locationServiceId
            ?: GeoLocationMonitor.defaultGeoLocationServiceId
        val locationService = locationRepositoryFactory.createLocationService(application, geoLocationServiceId)
        locationManager.geoLocationMonitor.setLocationService(locationService)
        // The notification counts as displayed only when the feature is supported, enabled by the
        // user and notifications are allowed for the app. The result goes to analytics as a
        // formatted boolean.
        val temperatureNotificationEnabled = FeatureFlags.isSupported() && FeatureFlags.temperatureInStatusBar.isEnabled &&
            NotificationManagerCompat.from(AppContext.get().getContext()).areNotificationsEnabled()
        val params = HashMap<String, String>()
        params.put("displayed", IntFormat.formatBoolean(temperatureNotificationEnabled))
        Analytics2.logEvent("temperature_notification", params)
        // The home location is selected only after the location service has been installed.
        locationManager.selectLocation("#home", true)
        // The controller is created here, but its listeners are registered in the posted block
        // below, after this load pass.
        jobsController = WeatherJobController()
        YoModel.start()
        // Each ad unit id is picked in layers. For rewarded ads, testMode picks a test id and the
        // store picks its own id, and a set network flag on the ad model overrides both. For
        // example, PLAY_STORE with testMode false and the flag unset yields
        // "ADMOB_REWARDED_AD_UNIT_ID".
        if (YoModel.isFree) {
            val gdprController = AdvertisingAccess.androidAdvertising.createGdprController()
            val ad = YoModel.ad
            ad.gdprController = gdprController
            val admobRewardedId = if (DebugFlags.testMode) "ca-app-pub-3940256099942544/5224354917" else "ADMOB_REWARDED_AD_UNIT_ID"
            val storeRewardedId = if (YoModel.store == Store.HUAWEI) {
                if (DebugFlags.testMode) "testx9dtjwj8hp" else "HUAWEI_REWARDED_SLOT_ID"
            } else {
                admobRewardedId
            }
            val rewardedId = if (ad.toUseMyTargetNetwork) {
                if (DebugFlags.testMode) "45101" else "MYTARGET_REWARDED_SLOT_ID"
            } else {
                storeRewardedId
            }
            ad.rewardedVideoOwner = AndroidRewardedVideoOwner(rewardedId, gdprController)
            // Interstitials have no network override; only the store and testMode choose the id.
            val interstitialKey = if (YoModel.store == Store.HUAWEI) {
                if (DebugFlags.testMode) "testb4znbuh3n2" else "HUAWEI_INTERSTITIAL_SLOT_ID"
            } else {
                "ADMOB_INTERSTITIAL_AD_UNIT_ID"
            }
            ad.interstitialOwner = AndroidInterstitialOwner(interstitialKey, gdprController)
            // Splash ids follow YoAdvertising.IS_TESTING, while the rewarded and interstitial ids
            // follow DebugFlags.testMode.
            val isTesting = YoAdvertising.IS_TESTING
            val admobSplashNativeId = if (isTesting) "ca-app-pub-3940256099942544/2247696110" else "ADMOB_NATIVE_SPLASH_AD_UNIT_ID"
            val storeSplashNativeId = if (YoModel.store == Store.HUAWEI) {
                if (isTesting) "testy63txaom86" else "HUAWEI_NATIVE_SPLASH_SLOT_ID"
            } else {
                admobSplashNativeId
            }
            val splashNativeId = if (ad.toUseMyTargetNetwork) {
                if (isTesting) "6590" else "MYTARGET_NATIVE_SPLASH_SLOT_ID"
            } else {
                storeSplashNativeId
            }
            ad.nativeSplashOwner = NativeSplashAdOwner(AppContext.instance, splashNativeId, gdprController)
            yoModel.licenseManager.billingModel = YoModel.billingModel
        }
        // The host model starts after YoModel.start() and after the ads are configured.
        model.start()
        if (DebugFlags.debug) {
            setupDebugMode()
        }
        widgetSelectionController = WallpaperSettings()
        settings.start()
        PendingLoadTask().also { it.start(); pendingLoad = it }
        val weatherController = LandscapeNotificationController(application)
        // It follows the home's location info, which no scheduled work checks, so it starts with
        // workers on too.
        weatherController.start()
        weatherDataController = weatherController
        // alarmService returns this same controller, so reading it before the load finishes
        // throws.
        alarmController = AlarmController()
        val rainNotificationController = RainNotificationController(application)
        // With workers on, the rain check runs as scheduled work and the controller is only
        // stored. Without workers, the controller starts its own checks.
        if (RuntimeFlags.useWorkers) {
            WeatherUpdateWorker.schedule(application)
        } else {
            rainNotificationController.start()
        }
        this.rainNotificationController = rainNotificationController
        val temperatureLeapNotificationController = TemperatureLeapNotificationController(application)
        // Its check is scheduled work (the home's weather update, then the comparison), queued as
        // the rain check is with workers on.
        temperatureLeapNotificationController.start()
        this.temperatureLeapNotificationController = temperatureLeapNotificationController
        // Posted so the notification refresh and the job listeners run after the current load
        // pass. A recorded resource error skips both.
        App.getThreadController().post {
            if (AppContext.resourcesLoadError != null) {
                return@post
            }
            notificationService?.refresh()
            jobsController.registerListeners()
        }
        if (loadTracingEnabled) {
            Debug.stopMethodTracing()
        }
    }

    // Returns an error when the platform fails to recognize NaN.
    private fun createNanTestException(): Exception? {
        if (!java.lang.Float.isNaN(Float.NaN)) {
            return RuntimeException("NaN test failed")
        }
        return null
    }

    // Returns the name of the first resource that failed to load, or null when all are present.
    private fun checkResourcesLoaded(): String? {
        // s follows the check in progress, so an exception thrown while loading a drawable returns
        // that check's name.
        var s = "settings"
        try {
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings"
            }
            s = "ic_yowindow"
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.ic_yowindow) == null) {
                return "ic_yowindow"
            }
            s = "weatherIcon"
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.weather_icons_color_large_01) == null) {
                return "weatherIcon"
            }
            s = "temperatureIcon"
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.t0) == null) {
                return "temperatureIcon"
            }
        } catch (exception: Exception) {
            return s
        }
        // getIdentifier returns 0 when the raw resource is absent, which is reported as "uiAtlas".
        return if (context.resources.getIdentifier("xhdpi_ui_bin", "raw", context.packageName) == 0) "uiAtlas" else null
    }

    /**
     * Reached only through setupDebugMode, which runs when DebugFlags.debug is true; it installs a
     * fresh MomentWeather as the debug weather.
     */
    private fun setupDebugWeather() {
        YoModel.debugWeather = MomentWeather()
    }

    private fun setupDebugMode() {
        setupDebugWeather()
    }

    private fun enableNotificationServiceDebug() {
        OngoingNotificationService.loggingEnabled = true
    }

    // Runs after YoModel has loaded (HostLoadTask): checks the home location and purges the
    // location records that nothing refers to.
    fun init(locationCleaner: LocationCleaner) {
        locationCleaner.init()
        locationCleaner.purgeUnusedLocations()
    }

    /**
     * The runnable is wrapped in a lambda and run later on the thread controller, never inline.
     */
    fun post(runnable: Runnable) {
        App.getThreadController().post { runnable.run() }
    }

    // True when this app's live wallpaper is the one set on the device.
    val isWallpaperInstalled: Boolean
        get() = WallpaperManager.getInstance(application).wallpaperInfo?.packageName == application.packageName

    /**
     * Must run before the HostLoadTask finishes, because onHostLoad dereferences model.
     */
    fun initModel(model: HostModel) {
        Log2.info("Host.init(), model=$model")
        this.model = model
        Log2.info("Host.init(), myModel=" + this.model + ", this=" + this)
    }

    /**
     * The locale is handled first, then orientation, then night mode. uiMode is stored only when
     * the night bits change.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        Log2.log("Host", "onConfigurationChanged")
        localeController.onConfigurationChanged(newConfig)
        val newOrientation = newConfig.orientation
        if (newOrientation != orientation) {
            orientation = newOrientation
            for (listener in orientationListeners) {
                // Listeners only hear about a real change, and any value other than
                // ORIENTATION_PORTRAIT counts as not portrait.
                listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            }
        }
        // For example, a uiMode of 0x21 counts as night mode and 0x11 does not.
        val wasNightMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // On a change, the new uiMode is stored first, so a repeated configuration with the same
        // mode does not fire again. Widgets are updated before nightModeSignal is dispatched.
        if (wasNightMode != DisplayUtils.isNightMode(newConfig)) {
            Log2.log("Host", "nightModeChanged: " + !wasNightMode)
            uiMode = newConfig.uiMode
            settings.updateWidgets()
            nightModeSignal.dispatch()
        }
    }

    fun removeOrientationListener(listener: OrientationListener) {
        orientationListeners.remove(listener)
    }

    fun addOrientationListener(listener: OrientationListener) {
        orientationListeners.add(listener)
    }

    /**
     * Must run on the main thread. The first call creates and starts the task. A later call while
     * the task is running attaches the callback once to onFinishSignal. A call after the task has
     * finished runs the callback at once and returns the same task.
     */
    fun loadModel(callback: Task2?): HostLoadTask {
        ThreadChecks.assertMainThread()
        var task = loadTask
        if (task == null) {
            task = HostLoadTask()
            loadTask = task
            task.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    onHostLoad(event.task)
                }
            }
            task.start()
        }
        if (task.isFinished) {
            callback?.run()
            return task
        }
        if (callback != null) {
            task.onFinishSignal.once(RunnableEventListener(callback))
        }
        if (!task.isStarted) {
            task.start()
        }
        return task
    }

    // Runs onFinish on the main thread once every watched task has finished.
    fun whenWorkFinished(onFinish: () -> Unit) {
        // The finished check waits for the main thread. When work is already done, onFinish is
        // posted again rather than run inline, so it never runs inside the caller's frame.
        App.getMainThreadController().post {
            Log2.info("myWorkWatcher.isFinished()=" + workWatcher.isFinished)
            if (workWatcher.isFinished) {
                App.getMainThreadController().post(onFinish)
                return@post
            }
            workWatcher.onFinishSignal.once(WorkFinishListener(onFinish))
        }
    }

    // The signal fires when the count drops to zero or rises to one.
    fun decrementActivityCount(recordTime: Boolean) {
        // The session time is recorded before the count changes.
        if (recordTime) {
            sessionStartTime = TimeFormat.now()
        }
        if (--activityCount == 0) {
            beforeSaveSignal.dispatch(null)
        }
    }

    fun incrementActivityCount() {
        if (++activityCount == 1) {
            beforeSaveSignal.dispatch(null)
        }
    }

    /**
     * Repeat calls in the same state return early; only the flag changes.
     */
    fun resumeBackground() {
        if (!backgroundPaused) {
            return
        }
        backgroundPaused = false
    }

    fun pauseBackground() {
        if (backgroundPaused) {
            return
        }
        backgroundPaused = true
    }

    /**
     * False until loadModel has created the task and that task has finished.
     */
    fun isLoadFinished(): Boolean {
        val task: Task? = loadTask
        return task != null && task.isFinished
    }

    fun isActive(): Boolean {
        return activityCount != 0
    }

    fun isBackgroundPaused(): Boolean {
        return backgroundPaused
    }

    /**
     * Receives true only when the new orientation equals ORIENTATION_PORTRAIT.
     */
    interface OrientationListener {
        fun onOrientationChanged(portrait: Boolean)
    }

    companion object {
        private var initStartMs: Long = 0
        /**
         * Set by the constructor and replaced if initialize runs again.
         */
        private var ourInstance: YoHost? = null

        /**
         * Throws IllegalStateException until initialize has run.
         */
        @JvmStatic
        fun getInstance(): YoHost {
            return ourInstance ?: throw IllegalStateException("ourInstance is null")
        }

        val instance: YoHost
            @JvmName("instance") get() = getInstance()

        @JvmStatic
        fun get(): YoHost = getInstance()

        /**
         * Each call builds a new host and replaces ourInstance; the constructor stores the
         * instance itself, so the result is not kept here.
         */
        @JvmStatic
        fun initialize(application: YoWindowApplication) {
            YoHost(application)
        }

        @JvmStatic
        fun appOpenAdOwner(): AppOpenAdOwner {
            return getInstance().lazyScope.value
        }

        @JvmStatic
        fun isInitialized(): Boolean {
            return ourInstance != null
        }

        /**
         * Sends the category as the event name, with action and label as its two params.
         */
        private fun trackEvent(category: String, action: String, label: String) {
            val params = HashMap<String, String>()
            params.put("action", action)
            params.put("label", label)
            Analytics2.logEvent(category, params)
        }

        /**
         * A failed token request is logged as a warning only when Play Services is present. A
         * successful token is logged in full.
         */
        private fun onFirebaseToken(task: GmsTask<String>) {
            if (!task.isSuccessful) {
                if (!DisplayUtils2.isPlayServicesMissing()) {
                    Log2.warn("Firebase.getInstanceId failed")
                }
                return
            }
            Log2.info("Firebase token: " + task.result)
        }
    }
}
