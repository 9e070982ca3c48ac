/*
 * Drives the wallpaper's startup as a task group. It waits for both the host model and the GL
 * surface, then on the GL thread initializes the engine and runs one preload group of UI atlas,
 * landscape textures and location work. The location comes either from a known id or from a
 * geolocation request whose result reaches onLocationKnown. Selecting the location calls back into
 * finishLandscapePreload, which starts the landscape load. When the preload group finishes, the
 * atlas, styles and loaded landscape go to the engine and it is started, while cancellation clears
 * preload state and cancels a running landscape load.
 */
package yo.wallpaper

import app.common.App
import app.common.Log2
import app.common.Task2
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import app.state.LayoutTierCalculator
import app.util.IntFormat
import app.host.YoHost
import app.log.Logger
import yo.wallpaper2.WallpaperOptions
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadTask
import app.sound.TimeFormat
import app.landscape.stage.AtlasLoadTask
import wallpaper.WallpaperLandscapePanel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeTaskFactory
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask

/**
 * Yo wallpaper preload task.
 */
class RenderThread(val engine: Wallpaper.WallpaperEngine) : TaskGroup() {
    /**
     * Held open from doInit until onHostReady, so this group cannot finish before the host model
     * has loaded.
     */
    private lateinit var hostReadyTask: NoopTask
    /**
     * The child group created by preload. Its finish callback is detached on the first finish, so
     * it runs once.
     */
    private var preloadTasks: TaskGroup? = null
    private var uiAtlasTask: AtlasLoadTask? = null
    /**
     * The first location NoopTask from preload, completed in finishLandscapePreload. While it is
     * null, posted onLocationKnown work selects nothing, which covers both no preload yet and a
     * cancelled group.
     */
    private var preloadFinishTask: NoopTask? = null
    /**
     * The latest task added by selectLocation. The landscape load's finish callback completes and
     * clears it, and that is what lets the preload group finish.
     */
    private var locationTask: NoopTask? = null
    private var landscapeLoadTask: LandscapeLoadTask? = null
    /**
     * Landscape used for wallpaper.
     */
    var landscape: Landscape? = null
    /**
     * The task is starting preload (before finish)
     */
    var isAfterHostReadyCalled: Boolean = false
        private set
    /**
     * Set in doInit and cleared on the first onGlSurfaceCreated, so null marks a surface that was
     * already reported.
     */
    private var surfaceCreatedTask: Task? = null
    private var hostReadyFlag = false

    /**
     * Last id passed to onLocationKnown. It is used to skip repeated ids and is handed to
     * afterHostReady, where null means the location must be detected.
     */
    private var lastLocationId: String?= null
    /**
     * Resolved landscape id from the latest onLocationKnown; preloadLandscape throws if it is
     * still null.
     */
    private var preloadLandscapeId: String? = null

    /**
     * Reached from onHostReady or onGlSurfaceCreated, whichever finds both the host ready and the
     * surface available. Each caller checks isAfterHostReadyCalled first, and the throw catches a
     * second call.
     */
    private fun afterHostReady(locationId: String?) {
        Log2.info("Wallpaper.glAfterHostReady()")
        if (isAfterHostReadyCalled) throw IllegalStateException("glAfterHostReady() called for the second time")

        isAfterHostReadyCalled = true
        engine.initialize()
        preload(locationId)
    }

    /**
     * Called through FinishPreloadRunnable after the location select on the background thread.
     * checkThread enforces that it runs on the GL thread.
     */
    internal fun finishLandscapePreload() {
        engine.glThreadController.checkThread()
        // A NaN day date is only reported; the preload still continues.
        if (TimeFormat.isNaN(engine.glModel.momentModel.day.date)) {
            CrashReporter.logException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }
        preloadLandscape()
        // Marked done only after the landscape load has started. The group still waits on the
        // location task that the load's finish callback completes.
        val preloadFinishTask = preloadFinishTask ?: throw IllegalStateException("Required value was null.")
        preloadFinishTask.done()
    }

    /**
     * Runs when the whole preload group ends. It first detaches itself, then stops for a destroyed
     * engine or a cancelled task.
     */
    private val onFinishListener = object: Task.Callback {
        override fun onFinish(e: TaskEvent) {
            val preloadTasks = preloadTasks ?: throw IllegalStateException("Required value was null.")
            preloadTasks.onFinishCallback = null

            if (engine.isDestroyed) {
                return
            }

            if (e.task.isCancelled) {
                return
            }

            val map = HashMap<String, String>()
            map["value"] = IntFormat.formatBoolean(!WallpaperOptions.shift.isEnabled)
            Analytics2.logEvent("wallpaper_full_screen", map)

            val map1 = HashMap<String, String>()

            map1["value"] = WallpaperOptions.isDarkGlass.toString()
            Analytics2.logEvent("wallpaper_dark_glass", map1)

            // A missing atlas is fatal. An out-of-memory cause is rethrown with crash keys set,
            // and any other cause becomes an IllegalStateException.
            val uiAtlasTask = uiAtlasTask ?: throw IllegalStateException("Required value was null.")
            val atlas = uiAtlasTask.atlas
            if (atlas != null) {
                engine.view.stage.setAtlas(atlas)
                // The stage now holds the atlas, so the task is removed from the group and reset.
                preloadTasks.remove(uiAtlasTask)
                uiAtlasTask.reset()
            } else {
                val error = uiAtlasTask.atlasTask.error ?: throw IllegalStateException("Required value was null.")
                if ("outOfMemory" == error.errorId)
                {
                    CrashReporter.setStringKey("source", "UiAtlas load error")
                    CrashReporter.setStringKey("uiDpiId", ScreenDensity.INSTANCE.bucketNames[LayoutTierCalculator.dpi])
                    throw error.cause as OutOfMemoryError
                }
                throw IllegalStateException("uiAtlas is null")
            }
            val uiManager = engine.view.stage.uiManager
            val skin = WallpaperLandscapePanel(uiManager)
            uiManager.applyStyles(skin)
            val widgets = engine.view.waitScreenController.waitScreen
            widgets.mediumFontStyle = skin.mediumFontStyle
            widgets.largeFontStyle = skin.smallFontStyle
            widgets.temperatureFontStyle = skin.temperatureFontStyle

            // Reaching here means the location task was completed by the landscape load's finish
            // callback, so the load has ended.
            landscape = checkNotNull(landscapeLoadTask).landscape
            landscapeLoadTask = null
            engine.start()
        }
    }

    /**
     * Each call adds a fresh running NoopTask to the preload group. That task keeps the group open
     * until preloadLandscape's callback completes it.
     */
    private fun selectLocation(locationId: String) {
        Logger.info("Wallpaper.glOnLocationKnown(), locationId=$locationId, isPreview=${engine.isPreview}")
        if (engine.isDestroyed) return

        val locationTask = NoopTask()
        locationTask.start()
        checkNotNull(preloadTasks).add(locationTask)
        this.locationTask = locationTask
        App.backgroundThread.post f@{
            if (engine.isDestroyed) return@f

            Log2.info("Wallpaper, selecting location, locationId=$locationId, isPreview=${engine.isPreview}")
            engine.glModel.location.select(locationId, FinishPreloadRunnable(this@RenderThread))
        }
    }

    /**
     * Every running task in the group keeps it open. The first NoopTask stays running until
     * finishLandscapePreload marks it done.
     */
    private fun preload(locationId: String?) {
        Log2.info("Wallpaper.glPreload()")
        val renderer = engine.view.renderer

        val preloadTasks = TaskGroup()
        this.preloadTasks = preloadTasks

        val uiAtlasTask = AtlasLoadTask(renderer)
        this.uiAtlasTask = uiAtlasTask
        preloadTasks.add(uiAtlasTask, false, "successive")

        val locationTask = NoopTask()
        locationTask.start()
        preloadTasks.add(locationTask)
        preloadFinishTask = locationTask

        // With no known id the location is detected instead. The request's result goes to
        // geoLocationListener, which reports it as "#home".
        if (locationId != null) {
            selectLocation(locationId)
        } else {
            App.backgroundThread.post f@{
                if (engine.isDestroyed) return@f

                engine.showPermissionNotificationIfNeeded()
                val locationManager = YoHost.getInstance().model.locationManager
                val locationInfoRequestTask = GeoLocationRequestTask(locationManager.geoLocationMonitor)
                locationInfoRequestTask.fastDetection = true
                locationInfoRequestTask.onFinishSignal.add(geoLocationListener)
                // The request is wrapped in a ThreadTask on the background thread and added to the
                // group, so the group also waits for detection.
                preloadTasks.add(ThreadTask(App.backgroundThread, TaskBuilder { locationInfoRequestTask }).apply { name = "Wallpaper.glPreload(), threadSwitch" }, true)
            }
        }
        val texturesTask = engine.view.stage.landscapeTextures.loadTask
        preloadTasks.add(texturesTask)
        preloadTasks.onFinishCallback = onFinishListener
        preloadTasks.start()
    }

    /**
     * Runs from the host model's load callback. A fixed home id makes "#home" known at once, so
     * lastLocationId is set before it is read below.
     */
    private fun onHostReady() {
        hostReadyFlag = true
        engine.onHostReady()
        if (YoHost.getInstance().model.locationManager.fixedHomeId != null) {
            onLocationKnown("#home")
        }
        val locationId = lastLocationId

        // If the renderer is not yet initialized, afterHostReady is left to onGlSurfaceCreated,
        // which checks hostReadyFlag.
        if (engine.view.renderer.isInitialized()) {
            engine.glThreadController.post f@{
                if (engine.isDestroyed) return@f

                if (isAfterHostReadyCalled) return@f
                afterHostReady(locationId)
            }
        }
        App.backgroundThread.post { engine.controller.updateVolume() }
        hostReadyTask.done()
    }

    /**
     * May run before preload starts. In that case only the ids are recorded, and afterHostReady
     * later picks up lastLocationId.
     */
    private fun onLocationKnown(locationId: String) {
        Log2.info("WallpaperPreloadTask.onLocationKnown(), locationId=$locationId")
        val landscapeManager: LandscapeManager = YoModel.landscapeManager
        var landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        // A repeated id is ignored. A new id is selected only while a preload is running and not
        // cancelled.
        if (lastLocationId != locationId){
            lastLocationId = locationId
            if (engine.view.renderer.isInitialized()) {
                engine.glThreadController.post f@{
                    if (engine.isDestroyed) return@f

                    if (preloadFinishTask != null) {
                        selectLocation(locationId)
                    }
                }
            }
        }
    }

    /**
     * The landscape load is not added to the preload group. Its finish callback completing
     * locationTask is what ties it to the group.
     */
    private fun preloadLandscape() {
        val context = engine.landscapeContext
        val landscapeId = preloadLandscapeId ?: throw IllegalStateException("preloadLandscapeId is null")
        Log2.info("Wallpaper.preloadLandscape(), landscapeId=$landscapeId")
        val landscapeTask = LandscapeTaskFactory.createTask(context, landscapeId)
        landscapeTask.onFinishCallback = object: Task.Callback {
            override fun onFinish(e: TaskEvent) {
                Log2.info("Wallpaper, LandscapeLoadTask.onFinish()")
                val locationTask = locationTask ?: throw IllegalStateException("Required value was null.")
                // Keeps the same location task from being completed twice.
                if (!locationTask.isFinished) {
                    locationTask.done()
                    this@RenderThread.locationTask = null
                }
            }
        }
        // If a wait page is showing, it is told the selected location on the background thread.
        val wallPaperView = engine.view.waitScreenController.waitScreen.peekWaitPage()
        if (wallPaperView != null) {
            val locationId = engine.glModel.location.id ?: throw IllegalStateException("Required value was null.")
            App.backgroundThread.post f@{
                if (engine.isDestroyed) return@f

               wallPaperView.selectLocation(locationId)
            }
        }
        landscapeLoadTask = landscapeTask
        landscapeTask.start()
    }

    /**
     * On cancel, clearing preloadFinishTask stops pending onLocationKnown posts from selecting a
     * location. A running landscape load is cancelled on the GL thread, where it was started.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            preloadFinishTask = null
            if (engine.view.renderer.isInitialized()) {
                engine.glThreadController.post {
                    val landscapeLoadTask = landscapeLoadTask
                    if (landscapeLoadTask != null) {
                        if (landscapeLoadTask.isRunning) {
                            landscapeLoadTask.cancel()
                        }
                        this.landscapeLoadTask = null
                    }
                }
            }
        }
    }

    /**
     * Both NoopTasks start running and stay open, so this group waits for the host model and the
     * GL surface.
     */
    override fun doInit() {
        Log2.info("WallpaperPreloadTask.doInit(), engine=$engine")

        val hostReadyTask = NoopTask()
        this.hostReadyTask = hostReadyTask
        add(hostReadyTask)

        val textureTask = NoopTask()
        textureTask.name = "Surface Created"
        textureTask.start()
        add(textureTask)
        surfaceCreatedTask = textureTask

        hostReadyTask.start()

        YoHost.getInstance().loadModel(object:Task2 {
            override fun run() {
                if (isCancelled) return
                onHostReady()
            }
        })
    }

    /**
     * Use Surface Created task to delay glAfterHostReady task
     */
    fun onGlSurfaceCreated() {
        // A null task means the surface was already reported, so a second call is only logged.
        if (this.surfaceCreatedTask == null) {
            Logger.warning("App.onGLSurfaceCreated() called for the second time")
            return
        }

        if (isCancelled) return
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null
        val locationId = lastLocationId
        // Mirrors onHostReady: afterHostReady runs here only if the host is ready. The
        // isAfterHostReadyCalled check keeps both paths from running it.
        engine.glThreadController.post f@{
            if (isCancelled) return@f
            if (!hostReadyFlag) return@f

            if (isAfterHostReadyCalled) {
                return@f
            }
            afterHostReady(locationId)
        }
    }

    /**
     * Stores the detected location as the first auto-detected one and applies it, then reports it
     * as "#home". checkNotNull throws if the request produced no location info.
     */
    private val geoLocationListener = object : EventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent) {
            val requestTask = e.task as GeoLocationRequestTask

            val locationManager = YoHost.getInstance().model.locationManager
            locationManager.addFirstAutoDetectedLocation(checkNotNull(requestTask.locationInfo))
            locationManager.apply()

            this@RenderThread.onLocationKnown("#home")
        }
    }
}
