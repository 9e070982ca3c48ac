/*
 * Runs window startup as one task group: it builds the landscape view and wait screen, loads
 * textures and the UI atlas, waits for a location to be chosen, then loads a landscape for it.
 * startPreload builds glPreloadTask from the texture load, the UI atlas load and a NoopTask that
 * stays open until a location is selected. The location path (onFirstLocationKnown,
 * startLandscapeLoad, onLocationKnown, onLocationSelected, loadLandscape) then adds the landscape
 * task into that same group. The location may be known before the surface is ready, so
 * locationKnownPending lets startPreload run onLocationKnown later. A one-minute timer reports a
 * launch that never finishes, and subclasses supply the view, context, location detection and skin
 * theme.
 */
package app

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import app.indicator.AppSkinTheme
import app.landscape.stage.AtlasLoadTask
import app.sound.DelayTimer
import app.sound.TimeFormat
import app.state.Devices
import app.ui.scheme.BaseLandscapeView
import app.util.IntFormat
import app.waitscreen.WaitScreenController
import observable.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeTaskFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.PelsaLixOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * Subclasses must supply the four factory hooks; doStart must run before any method that touches
 * launchStuckTimer.
 */
abstract class AppStartupTask(val win: YoWindowApp) : TaskGroup() {
    /**
     * Member of this group, so the group cannot finish before it; it is completed on the
     * background thread once the landscape task finishes. Restarting is allowed.
     */
    protected lateinit var mainLoadLandscapeTask: NoopTask
    /**
     * Its finish goes to preloadFinishListener; onUiLoadFinish takes its atlas and then resets it.
     */
    lateinit var uiLoadTask: AtlasLoadTask
    lateinit var landscapeContext: LandscapeContext
    /**
     * Resolved in startLandscapeLoad; onLocationSelected may replace it with the village
     * landscape.
     */
    lateinit var landscapeId: String
    /**
     * While true, restartLaunchStuckTimer does nothing.
     */
    protected var preloadDone = false
    /**
     * Assigned in doStart; reading it earlier throws, because it is lateinit.
     */
    lateinit var launchStuckTimer: DelayTimer
    /**
     * Either the id passed to startLandscapeLoad or "#home". onUiLoadFinish checks isInitialized
     * because the UI can be ready first.
     */
    lateinit var locationId: String


    /**
     * Must still be running when loadLandscape adds to it, or the check there throws.
     */
    private lateinit var glPreloadTask: TaskGroup

    /**
     * Started at once so glPreloadTask has an unfinished child until onLocationSelected calls
     * done().
     */
    private lateinit var glWaitLocationSelection: NoopTask
    /**
     * Skips the UI setup when this startup already finished, or when the UI atlas load was
     * cancelled or failed.
     */
    private val preloadFinishListener: Task.Callback = object : Task.Callback {

        public override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (this@AppStartupTask.isFinished || task.isCancelled || task.error != null) {
                Log2.info("glOnUiLoadFinish() skipped")
                return
            }
            onUiLoadFinish()
        }
    }

    /**
     * Set by startLandscapeLoad so that startPreload runs onLocationKnown if the surface was not
     * ready earlier.
     */
    private var locationKnownPending = false
    /**
     * Guards onLocationKnown against running twice; a second call is reported to CrashReporter.
     */
    private var locationKnownHandled = false

    /**
     * Set by loadLandscape; the landscape getter throws while it is null.
     */
    private var landscapeLoadTask: LandscapeLoadTask? = null




    /**
     * Releases high accuracy before the cancel check, so each requestHighAccuracy from
     * createGeoLocationTask is matched even when the request is cancelled. Geo location stays on
     * only when no fixed home is defined.
     */
    private val geoLocationListener = object : EventListener<TaskEvent> {
        public override fun onEvent(event: TaskEvent) {
            val locationManager = YoModel.locationManager
            locationManager.geoLocationMonitor.releaseHighAccuracy()
            val task = event.task as GeoLocationRequestTask
            if (task.isCancelled) {
                return
            }
            Log2.info("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=" + locationManager.isGeoLocationAvailable)
            locationManager.isGeoLocationOn = !locationManager.isFixedHomeDefined

            locationManager.updateGeoLocationWatching()
            onFirstLocationKnown(task.locationInfo)
        }
    }

    /**
     * Wraps one "ui/tutorial" atlas load. On success the atlas is stored in win.stage, which
     * Assets.uiAtlas reads back.
     */
    private fun createUiLoadTask(): AtlasLoadTask {
        val renderer = win.landscapeView.renderer
        val task = AtlasLoadTask(renderer)
        task.setName("App.uiLoadTask")
        val atlasTask = TextureAtlasLoadTask(renderer, "ui/tutorial", 2)
        win.tutorialAtlasTask = atlasTask
        atlasTask.setOnFinishCallbackFun {
            if (atlasTask.isSuccess) {
                win.stage = atlasTask.atlas
            }
        }
        task.add(atlasTask)
        return task
    }

    /**
     * Throws if the selected location has no info. Pelsa lix is enabled only on
     * day.isNotableDate(4), when an egg matches landscapeId, when startState is neither 2 nor 3,
     * and with both debug flags off. A native id with no factory falls back to the village
     * landscape.
     */
    private fun onLocationSelected() {
        val appLocation = win.location
        if (appLocation.location.info == null) {
            throw RuntimeException("LocationInfo is null, locationId=" + appLocation.location.id + ", resolvedLocationId=" + appLocation.location.resolvedId)
        }
        val role = win.startState
        landscapeContext.pelsaLix.isEnabled = (landscapeContext.day.isNotableDate(4) && landscapeContext.pelsaLix.eggs.any { it.landscapeId == landscapeId } && role != 3 && role != 2 && !DebugFlags.reportErrors && !DebugFlags.sessionStarted)
        if (NativeLandscapeIds.isNative(landscapeId) && landscapeContext.factories[landscapeId] == null) {
            landscapeId = "com.yowindow.village"
        }

        // Runs before the wait task completes, so glPreloadTask still has an open child when
        // loadLandscape checks that it is running.
        this@AppStartupTask.loadLandscape(landscapeId, false)

        glWaitLocationSelection.done()
    }

    /**
     * Runs at most once per startup. It points the wait page at the location, if that page exists
     * yet, and then selects the location asynchronously. The callback continues only while this
     * task is unfinished.
     */
    private fun onLocationKnown() {
        if (this@AppStartupTask.isFinished) {
            return
        }

        if (this@AppStartupTask.locationKnownHandled) {
            CrashReporter.recordException(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }

        this@AppStartupTask.locationKnownHandled = true
        val landscapeView = this@AppStartupTask.win.landscapeView
        val waitScreen = landscapeView.waitScreenController.waitScreen
        val waitPage = waitScreen.peekWaitPage()
        if (waitPage != null) {
            waitPage.selectLocation(this@AppStartupTask.locationId)
        }
        this@AppStartupTask.win.location.location.select(this@AppStartupTask.locationId, object : Task2 {
            public override fun run() {
                if (this@AppStartupTask.isFinished) {
                    return
                }

                onLocationSelected()
            }
        })
    }

    /**
     * Moves the loaded atlas onto the stage, applies the subclass skin theme to the UI and wait
     * screen, and shows the wait page.
     */
    private fun onUiLoadFinish() {
        val landscapeView = this@AppStartupTask.win.landscapeView
        val waitScreen = landscapeView.waitScreenController.waitScreen
        if (this@AppStartupTask.uiLoadTask.isCancelled) {
            return
        }

        val atlas = requireNotNull(this@AppStartupTask.uiLoadTask.atlas)
        val stage = landscapeView.stage
        stage.setAtlas(atlas)
        this@AppStartupTask.uiLoadTask.reset()
        val layout = stage.uiManager
        val launchInfo = this@AppStartupTask.createSkinTheme()
        layout.applyStyles(launchInfo)
        waitScreen.mediumFontStyle = launchInfo.mediumFontStyle
        waitScreen.largeFontStyle = launchInfo.smallFontStyle
        waitScreen.temperatureFontStyle = launchInfo.temperatureFontStyle

        val waitPage = waitScreen.getWaitPage()
        if (this@AppStartupTask::locationId.isInitialized) {
            waitPage.selectLocation(this@AppStartupTask.locationId)
        }

        waitScreen.showPage(waitPage)
        val mainThread = requireNotNull(App.mainThread)
        // Pending main-thread callbacks are processed before the stage color changes and the
        // deferred start signal is queued.
        mainThread.processCallbacks()
        stage.setColor(0)
        // The onPreloadStart dispatch goes through the renderer's deferred queue and then the
        // background thread, and is skipped once the window is destroyed.
        landscapeView.renderer.enqueueDeferredRunnable(object : Task2 {
            public override fun run() {
                App.backgroundThread.post {
                    if (!win.isDestroyed()) {
                        win.onPreloadStart.dispatch(null)
                    }
                }
            }
        })
    }

    /**
     * Must run once the surface exists. The view, context and wait screen are created before
     * glPreloadTask, which needs the stage's texture load task.
     */
    fun startPreload() {
        this@AppStartupTask.win.setSurfaceReady(true)
        val appWindow = this@AppStartupTask.win
        appWindow.glView = createLandscapeView(appWindow.clientItem)
        val landscapeView = this@AppStartupTask.win.landscapeView
        val stage = landscapeView.stage
        stage.name = "App stage"
        stage.setColor(1146545)
        this@AppStartupTask.landscapeContext = createLandscapeContext()
        this@AppStartupTask.landscapeContext.pelsaLix = PelsaLixModel(PelsaLixOptions.jsonString)
        GeneralOptions.glAutoDetectShowWaterOnPhotoLandscapes()
        val waitScreenController = WaitScreenController(landscapeView.renderer)
        waitScreenController.name = "WaitScreenController.App"
        landscapeView.waitScreenController = waitScreenController
        val box = waitScreenController.box
        stage.addChild(box)
        box.setVisible(true)
        waitScreenController.start(this)
        this@AppStartupTask.glPreloadTask = TaskGroup()
        this@AppStartupTask.glPreloadTask.setName("glPreloadTask")
        val texturesLoadTask = stage.landscapeTextures.loadTask
        this@AppStartupTask.glPreloadTask.add(texturesLoadTask)
        this@AppStartupTask.uiLoadTask = this@AppStartupTask.createUiLoadTask()
        this@AppStartupTask.uiLoadTask.onFinishCallback = this@AppStartupTask.preloadFinishListener
        this@AppStartupTask.glPreloadTask.add(this@AppStartupTask.uiLoadTask)
        this@AppStartupTask.glWaitLocationSelection = NoopTask()
        this@AppStartupTask.glWaitLocationSelection.setName("glLocationSelectedTask")
        this@AppStartupTask.glPreloadTask.add(this@AppStartupTask.glWaitLocationSelection)
        // Started before the group is added, so glPreloadTask cannot complete before a location is
        // selected.
        this@AppStartupTask.glWaitLocationSelection.start()
        add(this@AppStartupTask.glPreloadTask)
        // Location became known while the surface was not ready, so the deferred onLocationKnown
        // runs here.
        if (this@AppStartupTask.locationKnownPending) {
            this@AppStartupTask.onLocationKnown()
        }
    }

    /**
     * A null info is allowed; then nothing is added as an auto-detected location. It starts the
     * stuck timer if it is idle and the window is not stopped, logs analytics, and always
     * continues with "#home".
     */
    fun onFirstLocationKnown(info: LocationInfo?) {
        if (this@AppStartupTask.isFinished) {
            return
        }

        if (!this@AppStartupTask.launchStuckTimer.isRunning && !win.isStopped()) {
            this@AppStartupTask.launchStuckTimer.reset()
            this@AppStartupTask.launchStuckTimer.start()
        }

        val locationManager = YoModel.locationManager
        Log2.info("onFirstLocationKnown(), " + (if (info == null) "info=null" else "location: " + info.formatTitleWithSubtitle() + ", id=" + info.id))
        info?.let { locationManager.addFirstAutoDetectedLocation(it) }
        locationManager.apply()
        val analytics = Analytics2
        analytics.logEvent("on_first_location_known", null)
        // "Found" means a fixed home id exists after apply(), whether or not info was given.
        analytics.logEvent(if (locationManager.fixedHomeId != null) "geo_location_found" else "geo_location_not_found", null)
        val map: MutableMap<String, String> = HashMap<String, String>()
        map.put("found", IntFormat.formatBoolean(locationManager.fixedHomeId != null))
        analytics.logEvent("geo_location_result", map)
        val map1: MutableMap<String, String> = HashMap<String, String>()
        map1.put("result", IntFormat.formatBoolean(locationManager.isGeoLocationEnabled()))
        analytics.logEvent("geo_location_enabled", map1)
        this@AppStartupTask.startLandscapeLoad("#home")
    }

    /**
     * Starts an IP location lookup if none is known or pending. With startState 3 and the lookup
     * still running, the group also waits on it. A null detection task from the subclass means
     * proceeding with no location.
     */
    protected fun onFirstLocationMissing() {
        val locationManager = YoModel.locationManager
        Log2.info("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.ipLocationInfo)
        if (locationManager.ipLocationInfo == null && !locationManager.isIpLocationDetectTaskPending) {
            val ipTask = locationManager.startIpLocationDetectTask()
            if (this@AppStartupTask.win.startState == 3 && ipTask.isRunning) {
                add(ipTask, true)
            }
        }

        val locationTask = this@AppStartupTask.createLocationDetectionTask()
        if (locationTask == null) {
            this@AppStartupTask.onFirstLocationKnown(null)
        } else {
            add(locationTask, true)
        }
    }

    /**
     * Cancels queued background-thread work first, so an older posted callback cannot run against
     * the new load.
     */
    protected fun startLandscapeLoad(locationId: String) {
        App.backgroundThread.cancel()
        this@AppStartupTask.locationId = locationId
        val appDestroyTimestamp = GeneralSettings.appDestroyTimestamp
        // A zero timestamp skips the check. Example: destroyed 180000 ms ago, 180000 > 120000, so
        // the home location is selected instead.
        if (appDestroyTimestamp != 0L && TimeFormat.now() - appDestroyTimestamp > 120000) {
            this@AppStartupTask.locationId = "#home"
            val model = YoModel
            model.locationManager.selectLocation(this@AppStartupTask.locationId, true)
            model.locationManager.apply()
        }

        this@AppStartupTask.locationKnownPending = true
        this@AppStartupTask.mainLoadLandscapeTask = NoopTask()
        this@AppStartupTask.mainLoadLandscapeTask.setName("Load Landscape watcher")
        this@AppStartupTask.mainLoadLandscapeTask.setRestartAllowed(true)
        add(this@AppStartupTask.mainLoadLandscapeTask)
        this@AppStartupTask.mainLoadLandscapeTask.start()
        val landscapeManager = YoModel.landscapeManager
        val foundLandscapeId = landscapeManager.findLandscapeIdForLocationId(this@AppStartupTask.locationId)
        if (foundLandscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        this@AppStartupTask.landscapeId = landscapeManager.resolveLandscapeId(foundLandscapeId)
        // Without a ready surface nothing is posted here; startPreload picks this up through
        // locationKnownPending.
        if (win.isSurfaceReady()) {
            win.glThreadController.post {
                if (this@AppStartupTask.isFinished) {
                    return@post
                }

                onLocationKnown()
            }
        }
    }

    /**
     * Cancels queued GL-thread work, then adds a landscape task to glPreloadTask. The landscape
     * counts as loaded only when markLoaded is true and the task succeeded; onLocationSelected
     * passes false.
     */
    fun loadLandscape(landscapeId: String, markLoaded: Boolean) {
        win.glThreadController.cancel()
        val task = LandscapeTaskFactory.createTask(this@AppStartupTask.landscapeContext, landscapeId)
        task.onFinishCallback = object : Task.Callback {
            public override fun onFinish(event: TaskEvent) {
                val error = task.error
                if (error != null) {
                    Log2.logSevere(landscapeId + ", Landscape load error: " + error.internalDetails)
                }

                (this@AppStartupTask).landscapeContext.landscapeLoaded = (markLoaded && task.isSuccess)
                // Completes the watcher on the background thread unless this task finished or the
                // watcher was cancelled.
                App.backgroundThread.post {
                    if (this@AppStartupTask.isFinished) {
                        return@post
                    }

                    if (!this@AppStartupTask.mainLoadLandscapeTask.isCancelled) {
                        this@AppStartupTask.mainLoadLandscapeTask.done()
                    }
                }
                task.dispose()
            }
        }
        this@AppStartupTask.landscapeLoadTask = task
        check(glPreloadTask.isRunning)
        glPreloadTask.add(task, true)
    }

    /**
     * The high-accuracy request made here is released in geoLocationListener. Fast detection is
     * used, with a 5000 ms timeout.
     */
    protected fun createGeoLocationTask(): Task {
        val geoLocationMonitor = YoModel.locationManager.geoLocationMonitor
        geoLocationMonitor.requestHighAccuracy()
        val task = GeoLocationRequestTask(geoLocationMonitor)
        task.fastDetection = true
        task.onFinishSignal.add(this@AppStartupTask.geoLocationListener)
        task.timeoutMs = 5000L
        return task
    }

    /**
     * launchStuckTimer is assigned in doStart, so it is stopped only once this task has started.
     */
    protected override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (this@AppStartupTask.isStarted) {
            this@AppStartupTask.launchStuckTimer.stop()
        }

        win.onPreloadFinish()
    }

    /**
     * A second start is reported and skipped, using the window's GUI-ready flag.
     */
    protected override fun doStart() {
        super.doStart()
        if (YoWindowApp.logEnabled) {
            Log2.info("Window.preload(), role=" + this@AppStartupTask.win.startState)
        }

        if (win.isGuiReady()) {
            CrashReporter.recordException(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }

        win.setGuiReady(true)
        // Reports a launch that did not finish within a minute
        val timer = DelayTimer(60000, 1)
        timer.onTick.add(object : EventListener<Event> {
            public override fun onEvent(event: Event) {
                timer.onTick.remove(this)
                val manufacturer = Devices.getManufacturer()
                val model = Devices.getModel()
                // No report is made for these two device values or when asserts are enabled.
                if (("TrendMicro" == manufacturer) || ("vivo X9" == model)) {
                    return
                }

                if (!DebugFlags.assertsEnabled) {
                    CrashReporter.recordException(IllegalStateException("Launch stuck"))
                }
            }
        })
        // While paused the timer is not started. restartLaunchStuckTimer or onFirstLocationKnown
        // can start it later.
        if (!win.isPaused()) {
            timer.start()
        }
        this@AppStartupTask.launchStuckTimer = timer
    }

    /** What the preload loaded for the window. */
    val assets = Assets()

    /**
     * Reads through to the window on each access, with no copy kept.
     */
    inner class Assets {
        /** The UI atlas ("ui/tutorial"); null until it loaded. */
        val uiAtlas: TextureAtlas?
            get() = win.stage
    }

    /**
     * Reset before start, so the full minute counts again from now.
     */
    fun restartLaunchStuckTimer() {
        if (!this@AppStartupTask.preloadDone) {
            this@AppStartupTask.launchStuckTimer.reset()
            this@AppStartupTask.launchStuckTimer.start()
        }
    }

    fun stopLaunchStuckTimer() {
        this@AppStartupTask.launchStuckTimer.stop()
    }

    protected abstract fun createLandscapeView(clientItem: String): BaseLandscapeView
    protected abstract fun createLandscapeContext(): LandscapeContext
    /**
     * Returning null makes onFirstLocationMissing continue at once with no location info.
     */
    protected abstract fun createLocationDetectionTask(): Task?
    protected abstract fun createSkinTheme(): AppSkinTheme

    /**
     * Throws until loadLandscape has created a landscape task.
     */
    val landscape: Landscape
        get() = requireNotNull(this@AppStartupTask.landscapeLoadTask).landscape
}
