/*
 * Runs the main window's startup as a chain of child tasks. doInit waits three main-thread turns,
 * then afterIdleWait enables sound and loads the host model, and finishPreload then adds the GL
 * surface, picks the start location and starts ads and consent. NoopTasks for the idle wait, host
 * load, surface creation and first location permission are added to this task and completed later
 * by callbacks. The start location either loads at once or waits for a server info download, whose
 * listener then calls startLandscapeLoad. Listeners remove themselves and check isCancelled, so
 * late callbacks do nothing.
 */
package app.landscape.organizer2

import android.widget.RelativeLayout
import app.AppStartupTask
import app.common.App
import app.common.AppContext
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.debug.NotificationKeys
import app.diagnostics.Analytics2
import app.host.YoHost
import app.http.NetworkMonitor
import app.indicator.AppSkinTheme
import app.menu.PermissionCallback
import app.registry.LandscapeRegistry
import app.sound.TimeFormat
import app.startup.LocationCleaner
import app.ui.scheme.BaseLandscapeView
import app.task.SoundManager
import app.state.Devices
import ads.GdprController
import gl.GlSurfaceView
import observable.LandscapeContext
import locationpermission.LocationPermissions
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import touch.GlWindowController
import app.display.DisplayUtils2
import util.SystemInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdLoadTask
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class PreloadTask(val awin: BaseHostController) : AppStartupTask(awin) {
    /**
     * Assigned only in setupSurface, so createLandscapeView must not be called before
     * finishPreload has run.
     */
    lateinit var glSurfaceView: GlSurfaceView

    /**
     * Initialized only when onboarding is required in createLocationDetectionTask; the permission
     * callback reads it.
     */
    private lateinit var firstLocationPermissionTask: NoopTask
    private lateinit var hostLoadedTask: NoopTask
    private var gdprTask: Task? = null
    /**
     * Set back to null once completed, so a second surface-created event can be recognized and
     * ignored.
     */
    private var surfaceCreatedTask: Task? = null

    init {
        name = "MainActivity.preload task"
    }

    private val surfaceCreatedListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Detaches first so the listener acts on only one surface-created event.
            glSurfaceView.onSurfaceCreated.remove(this)
            Log2.info("win.preload.onGLSurfaceCreated(), threadController=${glSurfaceView.threadController}")
            Log2.info(SystemInfo.getReport())
            // The GL thread controller is handed to the window before startPreload runs.
            win.glThreadController = glSurfaceView.threadController
            startPreload()
            // Completion is deferred to the main thread; a null task here means an earlier event
            // already finished it.
            AppContext.mainHandler.post {
                if (surfaceCreatedTask == null) {
                    Log2.warning("onGLSurfaceCreated() called for the second time")
                    return@post
                }
                if (isCancelled) return@post
                surfaceCreatedTask?.done()
                surfaceCreatedTask = null
            }
        }
    }

    private val locationDownloadListener = object : EventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent) {
            val locationTask = e.task as LocationInfoDownloadTask
            val locationManager = YoModel.locationManager
            val locationId: String?
            locationTask.onFinishSignal.remove(this)
            // On cancellation or error, the currently selected location is kept, so landscape
            // loading still goes ahead.
            if (locationTask.isCancelled || locationTask.error != null) {
                locationId = locationManager.selectedId
            } else {
                // A successful download without info throws IllegalStateException.
                val info: LocationInfo = checkNotNull(locationTask.info)
                locationId = info.id
                locationManager.selectLocation(locationId)
            }
            startLandscapeLoad(locationId)
        }
    }

    private val gdprFinishListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            if (YoModel.ad.gdprController == null) {
                return
            }
            val task = event.task
            // Elapsed seconds since the consent task started; for example, startMs 1000 and now
            // 3500 logs 2.5.
            Log2.info("gdprTaskSec=${(TimeFormat.getTimeMs() - task.startMs).toFloat() / 1000}")
            awin.startWizard()
        }
    }

    private fun afterIdleWait(e: TaskEvent) {
        val task = e.task
        // A cancelled or failed idle wait ends the chain here, and the host model is never loaded.
        if (!task.isSuccess) {
            return
        }
        enableSound()
        // Added before loadModel starts, so this task cannot finish until finishPreload marks it
        // done.
        hostLoadedTask = NoopTask()
        add(hostLoadedTask)
        YoHost.getInstance().loadModel(
            object : Task2 {
                override fun run() {
                    // The window may have been cancelled while the model was loading.
                    if (isCancelled) return
                    finishPreload()
                }
            }
        )

    }

    private fun enableSound() {
        win.setModified(true)
        win.soundManager = SoundManager("sound")
    }

    private fun finishPreload() {
        // Order matters: the surface and the location and ad child tasks are set up and added
        // before hostLoadedTask completes.
        setupSurface()
        resolveStartLocation()
        startAdsAndGdpr()
        awin.onHostLoaded()
        hostLoadedTask.done()
    }

    private fun startAdsAndGdpr() {
        val startInfo = checkNotNull(win.startInfo)
        val licenseManager = YoModel.licenseManager
        // Every condition must hold; if any fails, both the post-splash interstitial and the
        // consent/wizard step are skipped.
        if (licenseManager.isFree && YoModel.isAdsAvailable && !licenseManager.isTrial && !DebugFlags.adsDisabled && !DebugFlags.monetizationDisabled && !LocationCleaner.sharedFlag && !Devices.isAdsRestricted()) {
            if (win.startState == 1 && YoModel.remoteConfig.toShowPostSplashInterstitial()
                && !GeneralOptions.toSkipPostSplashInterstitial && startInfo.allowPostSplashInterstitial
            ) {
                // post-splash interstitial, skipped when the app was opened from a notification
                val intent = awin.activity.intent
                // The interstitial is loaded only when the app was not opened from a Firebase
                // notification, the network is connected and the display interval has expired.
                if (!NotificationKeys.isFirebaseNotification(intent) && NetworkMonitor.isConnected() && awin.isPsiDisplayExpired()) {
                    awin.splashPending = true
                    val timeoutSec =
                        YoModel.remoteConfig.getLongParameter("psi_load_timeout_sec")
                    val nativeSplashOwner = YoModel.ad.nativeSplashOwner
                    val loadPsiTask = NativeSplashAdLoadTask(nativeSplashOwner)
                    loadPsiTask.name = "psi"
                    // The remote value is in seconds; for example, 5 gives 5000 ms.
                    loadPsiTask.timeoutMs = timeoutSec * 1000
                    add(loadPsiTask, true)
                }
            }
            // With no controller the wizard starts immediately; otherwise it starts from
            // gdprFinishListener once the consent task finishes.
            val gdprController = YoModel.ad.gdprController as GdprController?
            if (gdprController == null) {
                awin.startWizard()
            } else {
                gdprController.prepare()
                val task = gdprController.createTask()
                task.onFinishCallback = gdprFinishListener
                task.start()
                gdprTask = task
            }
        }
    }

    private fun setupSurface() {
        // -1 is MATCH_PARENT for both sizes; debug sizes of -1 leave that dimension filling the
        // container.
        val params = RelativeLayout.LayoutParams(-1, -1)
        val dw = DebugFlags.surfaceWidth
        val dh = DebugFlags.surfaceHeight
        if (dw != -1) {
            params.width = dw
        }
        if (dh != -1) {
            params.height = dh
        }

        glSurfaceView = GlSurfaceView(awin.context)
        if (DebugFlags.glDebug) {
            glSurfaceView.debugFlags = 3
        }

        awin.container.addView(glSurfaceView, params)

        // Started and added before the listener is registered; surfaceCreatedListener completes it
        // on the main thread.
        val task = NoopTask()
        task.name = "Surface Created"
        task.start()
        add(task)
        surfaceCreatedTask = task
        glSurfaceView.onSurfaceCreated.add(surfaceCreatedListener)
    }

    private fun resolveStartLocation() {
        val locationManager = YoModel.locationManager
        val startInfo = checkNotNull(win.startInfo)

        val startLocationId = startInfo.locationId
        // A location id supplied in the start info takes precedence over the saved selection and
        // over startState.
        if (startLocationId != null) {
            selectLocationById(startLocationId)
            return
        }
        // Start state 2 forces the home location to be selected.
        if (awin.startState == 2) {
            locationManager.selectLocation("#home", true)
        }
        val locationId = locationManager.selectedId
        // "#home" with no fixed home id means the home location is still unknown, so
        // first-location handling takes over instead of loading.
        val isUndefinedHome = "#home" == locationId && locationManager.fixedHomeId == null

        if (isUndefinedHome) {
            onFirstLocationMissing()
            return
        }
        startLandscapeLoad(locationId)
    }

    private fun selectLocationById(id: String) {
        val locationManager = YoModel.locationManager
        val remoteId: String = checkNotNull(locationManager.resolveId(id))
        // The second argument is true only when the id is "#home".
        locationManager.selectLocation(id, "#home" == id)
        locationManager.apply()
        val info = LocationInfoCollection.getOrNull(remoteId)
        // If info is already cached, loading starts now; otherwise locationDownloadListener starts
        // it after the download.
        if (info != null) {
            startLandscapeLoad(id)
            return
        }
        val request = ServerLocationInfoRequest(remoteId)
        request.clientItem = "app"
        val locationInfoDownloadTask = LocationInfoDownloadTask(request)
        locationInfoDownloadTask.onFinishSignal.add(locationDownloadListener)
        add(locationInfoDownloadTask, true)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // The preload can finish before setupSurface runs, for example when cancelled during the
        // idle wait.
        if (::glSurfaceView.isInitialized) {
            glSurfaceView.onSurfaceCreated.remove(surfaceCreatedListener)
        }
    }

    override fun doInit() {
        val idleTask = NoopTask()
        // afterIdleWait runs when this task finishes, whether it succeeded or not.
        idleTask.setOnFinishCallbackFun(this::afterIdleWait)
        add(idleTask)

        // finish the idle task only after three deferred main-thread calls
        AppContext.mainHandler.post {
            AppContext.mainHandler.post {
                AppContext.mainHandler.post {
                    // Skipped if cancelled, leaving the idle task unfinished.
                    if (!isCancelled) {
                        idleTask.done()
                    }
                }
            }
        }
    }

    override fun createLandscapeView(clientItem: String): BaseLandscapeView {
        return GlWindowController(awin, glSurfaceView, clientItem)
    }

    override fun createLandscapeContext(): LandscapeContext {
        // Needs win.landscapeView and the sound manager that enableSound assigns.
        return LandscapeRegistry(win.landscapeView.stage.renderer, win.model.momentModel, win.soundManager)
    }

    /**
     * The window's own first location permission request: once it has started, onboarding counts
     * as seen and is not asked again.
     */
    private val permissionController = object {
        fun onRequestStarted() {
            GeneralSettings.isLocationOnboardingSeen = true
        }
    }

    /**
     * Returns null when the location service is unavailable or permission is not granted;
     * otherwise returns a composite that first waits for any onboarding permission request and
     * then runs geolocation detection.
     */
    override fun createLocationDetectionTask(): Task? {
        Analytics2.logEvent("create_location_autodetect_task", null)

        val context = AppContext.getContext()
        val locationManager = YoModel.locationManager
        val isPermissionEnabled = DisplayUtils2.isLocationPermissionGranted(context)
        val geoLocationMonitor = locationManager.geoLocationMonitor
        val locationService = geoLocationMonitor.locationService
        if (!locationService.isAvailable() || !isPermissionEnabled) {
            Analytics2.logEvent("location_detection_unavailable", null)
            return null
        }
        Analytics2.logEvent("location_detection_available", null)

        val task = CompositeTask()
        task.name = "GeoLocation auto-detect composite"

        val isLocationOnboardingSeen = GeneralSettings.isLocationOnboardingSeen
        // Onboarding happens once: only when it has not been seen and the platform allows runtime
        // permission requests.
        val isOnboardingRequired = !isLocationOnboardingSeen && DisplayUtils2.canRequestPermissions

        if (isOnboardingRequired) {
            firstLocationPermissionTask = NoopTask()
            firstLocationPermissionTask.name = "App.myFirstLocationPermissionTask"
            // Added ahead of the detection task, which is added with the "successive" mode.
            task.add(firstLocationPermissionTask)
        }

        val geolocationDetectionTask = createGeoLocationTask()
        task.add(geolocationDetectionTask, false, "successive")

        if (isOnboardingRequired) {
            firstLocationPermissionTask.start()
            val permissions = LocationPermissions.getPermissions()
            val validator = permissionController
            // Onboarding is marked as seen as soon as the request starts, before any result
            // arrives.
            validator.onRequestStarted()
            // The launch-stuck timer is paused while the permission dialog is open and restarted
            // in the callback.
            stopLaunchStuckTimer()
            awin.requestPermissions(
                permissions,
                object : PermissionCallback {
                    override fun onResult(grantResults: IntArray) {
                        restartLaunchStuckTimer()
                        // Completed whatever the grant results are; detection then decides for
                        // itself whether permission was given.
                        firstLocationPermissionTask.done()
                    }
                }
            )
        }

        return task
    }

    override fun createSkinTheme(): AppSkinTheme {
        // Needs win.landscapeView to be assigned.
        return AppSkinTheme(win.landscapeView.stage.uiManager)
    }
}
