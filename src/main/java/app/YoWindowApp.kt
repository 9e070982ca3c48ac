/*
 * Abstract window controller that ties the landscape view, its GL thread and the shared YoModel
 * together and runs their lifecycle. The host calls onStart/onStop, resume/pause and the
 * native-window open/close pair. These flip flags, dispatch the matching signals and post pause or
 * resume requests to the GL thread, where advanceLandscapeFrames keeps a count until the landscape
 * exists. onPreloadFinish builds the controllers and posts afterPreload to the GL thread, which
 * replays the counted pauses, applies the start moment and starts content. Location and landscape
 * changes go through updateLandscape, which resolves the landscape id and posts
 * glAtomicResolveSelectedLocationAndLandscape to start a select-location or open-landscape task
 * through the wait screen, cancelling an earlier task of the same kind.
 */
package app

import activity.HostServices
import app.hud.HudScreen
import controller.HostController
import app.common.Task2
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.SoundController
import app.sound.TimeFormat
import app.task.SoundManager
import app.ui.scheme.BaseLandscapeView
import app.ui.scheme.LandscapeViewHandle
import app.waitscreen.WaitScreen
import football.FootballScreen
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import yo.lib.mp.model.location.Location
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.GlThreadController
import setup.wizard.SetupWizard
import tutorial.AppHolder
import tutorial.GuideHost
import tutorial.PlantsTask
import tutorial.TutorialTimeSwipeController
import tutorial.TutorialInspectorTouchController
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.ui.PritaVanResult

abstract class YoWindowApp (val clientItem: String) : HostController() {
    /**
     * Of these values, only EDIT_LANDSCAPE is tested here, by refreshEditLandscape.
     */
    enum class Mode {
        REGULAR, EDIT_LANDSCAPE
    }

    private var guiReadyFlag = false

    /**
     * Must be set before onPreloadFinish and afterPreload run, since both throw on null.
     * afterPreload disposes it and clears it, and destroy cancels it. While it is set, onStart and
     * onStop restart and stop its launch-stuck timer.
     */
    var preloadTask: AppStartupTask? = null

    /**
     * While false, updateLandscape and onViewSizeChanged post nothing to the GL thread, and
     * destroy does not dispose the GL thread controller.
     */
    private var surfaceReady = false

    /**
     * Lateinit; isGlThreadReady reports whether it has been assigned. The mode setter and
     * atomicSelectLocation assert that they run on this thread.
     */
    lateinit var glThreadController: GlThreadController

    /**
     * The landscape open in flight. Its finish callback clears this only if it still holds that
     * same task, so an older task finishing cannot drop a newer one.
     */
    private var openLandscapeTask: OpenLandscapeTask? = null

    /**
     * The location switch in flight. selectLocationFinishListener clears it only when the
     * finishing task is still this one, and glAtomicResolveSelectedLocationAndLandscape treats a
     * non-null value as the location that is about to be shown.
     */
    private var selectLocationTask: SelectLocationTask? = null

    @JvmField
    var stage: TextureAtlas? = null

    lateinit var nativeUi: WindowBase

    lateinit var services: HostServices

    lateinit var editLandscapeController: SetupWizard

    lateinit var accelerometerController: SoundController

    protected var popupAdController: NativePopupAdController? = null

    lateinit var gameController: GameLauncher

    /**
     * Net count of pause requests, with +1 for each pause and -1 for each resume. It starts at 1,
     * so the landscape stays paused until startContent posts its -1. Example: a native window
     * opened before preload makes it 2, and afterPreload replays two requestPause calls.
     * startContent then resumes once, leaving 1, and closing the window resumes again, leaving 0.
     */
    private var pendingFrames = 1

    /**
     * Written by onViewSizeChanged even while the surface is not ready; only the width has a
     * getter.
     */
    private var viewWidth = 0

    private var viewHeight = 0
    /**
     * One-shot request to move the moment to live. markAppResumed sets it after a long pause.
     * afterPreload clears it when a start day or time is applied, and goLiveIfNeeded clears it
     * when it acts.
     */
    private var goLiveOnStart = false

    /**
     * Derived from the moment's cloud value by updateWeather, which sets it through setCloudy on
     * the app thread.
     */
    private var cloudy = false

    @JvmField
    var locationId: String? = null

    /**
     * Read only in afterPreload. There, a localDay or localTime of 0 leaves that part of the
     * moment as it is.
     */
    @JvmField
    var startInfo: StartInfo? = null

    lateinit var glView: BaseLandscapeView

    val landscapeView: BaseLandscapeView
        get() = glView

    /**
     * Set by onPreloadFinish only after a preload that was not cancelled and had no error. From
     * then on the lateinit controllers built there exist, and destroy relies on this before
     * touching them.
     */
    private var initialized = false

    /**
     * Set on the GL thread at the start of afterPreload. It gates openLandscape and
     * atomicSelectLocation, and decides whether advanceLandscapeFrames calls the pause controller
     * directly.
     */
    private var preloaded = false

    private var modified = false

    /**
     * Both start true, so the window counts as stopped and paused until the host calls onStart and
     * resume.
     */
    private var stopped = true

    private var paused = true

    var startState = 1

    /**
     * Must be set on the GL thread. onModeChange is dispatched only when the value actually
     * changes.
     */
    var mode = Mode.REGULAR
        set(value) {
            glThreadController.assertThread()
            if (field == value) return
            field = value
            onModeChange.dispatch()
        }

    /**
     * Raised by beforeNativeWindowOpen and lowered by afterNativeWindowClosed, which clamps it at
     * 0 and reports the underflow. hasNativeWindows is true while it is above 0.
     */
    private var nativeWindowCounter = 0

    /**
     * Set by destroy. Blocks posted earlier check it first, so queued work does nothing once the
     * window is gone.
     */
    private var destroyed = false

    /**
     * While true, afterPreload does not go live directly; markAppResumed clears it and posts the
     * go-live itself.
     */
    private var appPaused = false

    /**
     * Pairs startContent with stopContent. Each of them checks this with check(), so a repeated
     * start or stop throws IllegalStateException.
     */
    private var contentStarted = false



    @JvmField
    val onPreloadStart = Signal<Any>()

    lateinit var soundManager: SoundManager


    @JvmField
    val onBeforeNativeWindowOpen = Signal<Any>()

    /**
     * Dispatched on the GL thread at the end of afterPreload, after the start moment and the
     * weather have been applied.
     */
    @JvmField
    val onLandscapeReady = Signal<Any>()

    /**
     * Dispatched on the main thread when the wait screen reports done, through the callback that
     * registerTaskListener adds.
     */
    @JvmField
    val onContentReady = Signal<Any>()

    /**
     * Dispatched by onStart every time, even when the window was already started.
     */
    @JvmField
    val onStart = Signal<Any>()

    @JvmField
    val onStop = Signal<Any>()

    @JvmField
    val onResume = Signal<Any>()

    @JvmField
    val onPause = Signal<Any>()

    val onModeChange = Signal<Any>()

    @JvmField
    val onFinish = Signal<Any>()

    /**
     * Dispatched when the counter is raised or set; lowering it dispatches onNativeWindowClosed
     * instead.
     */
    @JvmField
    val onNativeWindowChange = Signal<Any>()

    @JvmField
    val onNativeWindowClosed = Signal<Any>()

    @JvmField
    val onNativeWindowOpened = Signal<Any>()

    /**
     * Dispatched on the GL thread, and only when the surface was ready at the time of the size
     * change.
     */
    @JvmField
    val onViewResize = Signal<Any>()

    @JvmField
    val onLocationChange = Signal<Any>()

    @JvmField
    val onDispose = Signal<Any>()

    /** The window's banner ad was clicked. */
    @JvmField
    val onAdClick = Signal<Any>()


    /** The preload's load of the tutorial atlas ("ui/tutorial"); the guides wait on it. */
    var tutorialAtlasTask: TextureAtlasLoadTask? = null

    /** The tutorial atlas, once loaded (kept as stage). */
    val textureAtlas: TextureAtlas?
        get() = stage

    /**
     * Java callers see this as requireTaskController. The controller behind it is created on first
     * access.
     */
    @JvmName("requireTaskController")
    fun getTaskController() = tutorialController

    @JvmName("requireSurfaceController")
    fun getSurfaceController() = inspectorTouchController

    @JvmName("requirePlantsController")
    fun getPlantsController() = plantsController

    /** The location the window shows. */
    @JvmName("requireLocation")
    fun getLocation(): Location = model.location

    /** The app's main (UI) thread. */
    @JvmName("requireMainThread")
    fun getMainThread(): GlThreadController = App.getMainThread()

    /** Where the window's own work runs (its GL thread). */
    val actionQueue: GlThreadController
        get() = glThreadController

    /** The window's GL thread, where its screen's objects are touched. */
    fun getThreadController(): GlThreadController = glThreadController

    /**
     * The isInitialized check on the lateinit property lets callers test for the GL thread without
     * risking UninitializedPropertyAccessException.
     */
    fun isGlThreadReady(): Boolean = this::glThreadController.isInitialized

    @JvmName("requireActionQueue")
    fun getActionQueue(): GlThreadController = actionQueue

    /** The native side that cuts the sky out of a photo (the window's native UI). */
    fun getSkyCutout(): WindowBase = nativeUi

    /** What hosts the window's screens (the window itself). */
    val screenHost: YoWindowApp
        get() = this

    /**
     * Reads lateinit glView, so calling it before the view is assigned throws
     * UninitializedPropertyAccessException.
     */
    @JvmName("requireHudScreen")
    fun getHudScreen(): HudScreen = glView.screen

    /** What holds the window's scene: the landscape view, with the stage it is drawn on. */
    fun getSceneHolder(): LandscapeViewHandle = glView.getLandscapeView()

    /** The header's back button: goes back as the system back does. */
    abstract fun goBack()

    /**
     * Each tutorial controller is built once, on first access, with this window as its host.
     */
    val tutorialController by lazy {
        TutorialTimeSwipeController(this)
    }

    val inspectorTouchController by lazy {
        TutorialInspectorTouchController(this)
    }

    val plantsController by lazy {
        PlantsTask(this)
    }

    /**
     * Built by the subclass on first access. handleOrganizerResult reads its guide to decide
     * whether to show the missing-landscape notice.
     */
    val landscapeTask: GuideHost by lazy {
        createLandscapeTasks()
    }

    val feedbackReport: FeedbackReport by lazy {
        createScreen()
    }

    /**
     * Registers this window with AppHolder during construction, before subclass initializers run.
     * If the location manager has not started yet, a lambda on its onStart requests high accuracy
     * later, checking the pause state at that moment rather than now.
     */
    init {
        AppHolder.set(this)
        val model = YoModel
        if (model.locationManager.isStarted) {
            if (!paused) {
                startHighAccuracy()
            }
        } else {
            model.locationManager.onStart.addLambda {
                if (!isPaused()) {
                    startHighAccuracy()
                }
            }
        }
    }


    /**
     * Any options change re-evaluates whether parallax runs.
     */
    private val parallaxSettingsListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateParallax()
        }
    }

    /**
     * Registered on the window's location in afterPreload. Only home or info changes matter here.
     * They are skipped while a location switch is in flight, because that task's finish commits
     * the location. The update is posted to the app thread controller, where updateLandscape
     * asserts it runs.
     */
    private val locationDeltaListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (isDestroyed()) return
            val delta = (event as DeltaEvent).delta as LocationDelta
            if (delta.home || delta.info) {
                if (getSelectLocationTask() != null) return
                App.getThreadController().post {
                    updateLandscape(true)
                }

            }
        }


    }

    /**
     * Each moment change re-derives the cloudy flag.
     */
    private val momentListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            updateWeather()
        }
    }

    /**
     * The Boolean from the wait screen is ignored; any completion counts as content ready.
     */
    private val waitDoneCallback = object: WaitScreen.DoneCallback {
        override fun onDone(value: Boolean) {
            onWaitScreenDone()
        }
    }

    /**
     * Attached only while the selected landscape is "#random" and the window is not paused. Each
     * random switch reopens the landscape without the immediate flag.
     */
    private val randomLandscapeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            Log2.log("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
            updateLandscape(false)
        }
    }

    /**
     * A cancelled or failed switch leaves the model untouched. A successful one requests a render
     * and commits the normalized id on the main thread. followHome is false there, so the switch
     * does not reset to home.
     */
    private val selectLocationFinishListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === getSelectLocationTask()) {
                setSelectLocationTask(null)
            }
            if (task.isCancelled || task.error != null) return
            glView.renderer.requestRender()
            val normalizedId = LocationId.normalizeId(task.locationId)
            App.getMainThreadController().post {
                // commits the location shown by the landscape to the model
                val locationManager = YoModel.locationManager
                locationManager.selectLocation(normalizedId, false)
                locationManager.apply()
            }
        }

    }

    private val shakeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
        }
    }



    companion object {
        @JvmField
        var isTestMode = false
        /**
         * Gates the lifecycle log lines; warnings are logged regardless.
         */
        @JvmField
        var logEnabled: Boolean = true
    }

    /**
     * Posted to the view's own thread controller, so that the wait screen controller is touched on
     * that thread. It runs last in afterPreload, once the landscape is ready.
     */
    private fun registerTaskListener() {
        glView.threadController.post(object : Task2 {
            override fun run() {
                if (isDestroyed()) return
                glView.waitScreenController.addDoneCallback(waitDoneCallback)
            }
        })
    }

    /**
     * The wait screen's callback may arrive off the main thread, so the signal is sent from a
     * block posted to the main thread.
     */
    private fun onWaitScreenDone() {
        App.mainThreadController().post {
            if (isDestroyed()) return@post
            onContentReady.dispatch(null)
        }
    }

    /**
     * Fired when the edit wizard changes its landscape id. updateLandscape then prefers the edited
     * id while the wizard runs.
     */
    private fun onUpdate(value: Any?) {
        updateLandscape(true)
    }

    protected fun onAfterPreloadHook() {

    }

    protected abstract fun createLandscapeTasks(): GuideHost

    fun isAppPaused(): Boolean {
        return stopped
    }

    protected abstract fun createBannerController(): BannerController

    protected abstract fun createPopupAdController(): NativePopupAdController

    protected abstract fun createScreen(): FeedbackReport


    /**
     * Delegates the restart to the subclass's onReload hook.
     */
    fun restartContent() {
        onReload()
    }

    protected abstract fun onPreloadComplete()

    protected abstract fun onInitialized()

    protected abstract fun onReload()
    abstract fun showLandscapeMissing()

    protected abstract fun onAppPause()

    protected abstract fun onAppResume()

    protected abstract fun onContentStart()

    protected abstract fun onContentStop()

    /**
     * Creates a FootballScreen only when the launcher has no game yet. It needs onPreloadFinish to
     * have set gameController before the posted block runs.
     */
    fun ensureGameController() {
        glThreadController.post {
            if (glThreadController.isDisposed()) return@post
            if (gameController.game == null) {
                val game = FootballScreen(glView)
                gameController.game = game
            }
        }
    }

    /** The surprise menu's football: the game starts over the landscape. */
    fun openFootball() {
        // Unlike ensureGameController, this always starts a fresh FootballScreen.
        glThreadController.post {
            if (glThreadController.isDisposed()) return@post
            gameController.startGame(FootballScreen(glView))
        }
    }

    /** The window's surface: the landscape view with its renderer. */
    val surface: BaseLandscapeView
        get() = glView

    fun getBannerController() = createBannerController()

    /**
     * Read through glView, so it is only available once the view is assigned. location and
     * getMomentController go through it as well.
     */
    val model: WindowModel
        get() = glView.locationHolder

    val location: WindowModel
        get() = model

    fun getMomentController(): MomentController {
        return model.momentModel.momentController
    }

    fun getNativePopupAdController(): NativePopupAdController {
        // Created through the subclass on the first call and cached in popupAdController for later
        // calls.
        var controller = popupAdController
        if (controller == null) {
            controller = createPopupAdController()
            popupAdController = controller
        }
        return controller
    }

    fun getNativeWindowCount(): Int {
        return nativeWindowCounter
    }

    fun getModeEvent(): Int {
        return startState
    }

    fun getViewWidth() = viewWidth

    protected fun getSelectLocationTask(): SelectLocationTask? {
        return selectLocationTask
    }

    fun isCloudy(): Boolean {
        return cloudy
    }

    fun isModified(): Boolean {
        return modified
    }

    fun isDestroyed(): Boolean {
        return destroyed
    }

    abstract fun isStandalone(): Boolean

    fun isPreloaded(): Boolean {
        return preloaded
    }

    fun isSurfaceReady(): Boolean {
        return surfaceReady
    }

    fun hasNativeWindows() = nativeWindowCounter > 0

    fun isPaused() = paused

    fun isGuiReady(): Boolean {
        return guiReadyFlag
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun isStopped() = stopped

    protected fun setOpenLandscapeTask(task: OpenLandscapeTask?) {
        openLandscapeTask = task
    }

    fun setCloudy(value: Boolean) {
        if (cloudy == value) return
        cloudy = value
        onDispose.dispatch(null)
    }

    fun setGuiReady(value: Boolean) {
        guiReadyFlag = value
    }

    fun setModified(value: Boolean) {
        modified = value
    }

    /**
     * Allowed only while the counter is 0. Otherwise the current value is written to the crash
     * reporter and the call throws. On success it posts count pause requests; for example, count 2
     * adds 2 to pendingFrames before preload, or calls requestPause twice after it.
     */
    fun setNativeWindowCount(count: Int) {
        val counter = nativeWindowCounter
        if (counter != 0) {
            val crashReporter = CrashReporter.Companion
            crashReporter.setIntKey("myNativeWindowCounter", counter)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        nativeWindowCounter = count
        onNativeWindowChange.dispatch(null)

        this.glThreadController.post {
            if (isDestroyed()) return@post
            advanceLandscapeFrames(count)
        }
    }

    fun setSurfaceReady(value: Boolean) {
        surfaceReady = value
    }

    protected fun setSelectLocationTask(task: SelectLocationTask?) {
        selectLocationTask = task
    }

    /**
     * Requires a finished preload. If a task for the same raw id is already in flight, that task
     * is returned and no new one starts; a task for a different id is cancelled. The new task runs
     * through the wait screen, and immediate is passed on to it.
     */
    fun openLandscape(landscapeId: String, immediate: Boolean): OpenLandscapeTask {
        if (!preloaded) throw IllegalStateException("still preloading")
        openLandscapeTask?.let {
            if (it.landscapeId == landscapeId) return it
            it.cancel()
        }
        val container = glView.getLandscapeView().getContainer()
        val task = OpenLandscapeTask(container, landscapeId)
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                if (openLandscapeTask === task) {
                    setOpenLandscapeTask(null)
                }
            }
        }
        glView.waitScreenController.startTask(task, immediate)
        openLandscapeTask = task
        return task
    }

    /** Opens a landscape by id or url (the store shots' form of openLandscape). */
    fun openTask(landscapeId: String, immediate: Boolean): OpenLandscapeTask = openLandscape(landscapeId, immediate)

    /** Selects the location; the window follows the selection. */
    fun selectLocation(locationId: String, followHome: Boolean) {
        // Goes through the shared location manager. The window follows through
        // handleLocationManagerDelta once the change is applied.
        val locationManager = YoModel.locationManager
        locationManager.selectLocation(locationId, followHome)
        locationManager.apply()
    }

    fun atomicSelectLocation(locationId: String?, immediate: Boolean) {
        // GL thread only, and only after preload. Selecting the location already shown returns
        // early, without cancelling a switch that is in flight.
        glThreadController.assertThread()
        if (!preloaded) throw IllegalStateException("still preloading")
        if (locationId == null) {
            Log2.warning("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val location = model.location
        if (location.id == locationId) return
        val container = glView.getLandscapeView().getContainer()
        val task: SelectLocationTask = SelectLocationTask(location, container, locationId)
        selectLocationTask?.cancel()
        selectLocationTask = task
        task.onFinishCallback = selectLocationFinishListener
        // The wait page is reset on the GL thread now, while its location label is set from a
        // block posted to the app thread.
        val waitPage = glView.waitScreenController.waitScreen.getWaitPage()
        waitPage.reset()
        App.getThreadController().post {
            if (isDestroyed()) return@post
            waitPage.selectLocation(locationId)
        }
        glView.waitScreenController.startTask(task, immediate)
    }

    /**
     * For the surprise code, the surprise starts on the GL thread and nothing else in the result
     * is processed. Example: a result with no selected landscape but isLandscapeModified set marks
     * the currently selected landscape as reload pending. When updateLandscape resolves that same
     * id, it consumes the flag and forces a reopen.
     */
    private fun handleOrganizerResult(result: PritaVanResult) {
        val landscapeManager = YoModel.landscapeManager
        // surprise requested from the organizer
        if (result.resultCode == 14) {
            glThreadController.post {
                if (glThreadController.isDisposed()) return@post
                glView.getLandscapeView().getLandscapeController().startSurprise(result.surpriseId)
            }
            return
        }
        // The fallback id is used only to flag a reload; the assignment below uses the result's
        // own id.
        val selectedLandscapeId = result.selectedLandscapeId ?: landscapeManager.resolveSelectedLandscapeId()
        result.selectedLandscapeId?.let {
            setLandscapeForLocation(it, result.selectToGeoLocation)
            val resolvedId = landscapeManager.resolveLandscapeId(it)
            GeneralOptions.wasAnyLandscapeSelected = true
            if (NativeLandscapeIds.isNative(resolvedId)) {
                GeneralOptions.seenLandscapes.setNativeLandscapeSeen(resolvedId)
            }
        }
        if (result.isLandscapeModified) {
            LandscapeInfoCollection.getOrNull(selectedLandscapeId)?.isReloadPending = true
        }
        if (!result.isLandscapeUnlocked && !result.isLandscapeCreated) {
            if (landscapeTask.getGuide() == null) showLandscapeMissing()
        }
        updateLandscape(true)
    }

    private fun handleLocationManagerDelta(event: Event) {
        val delta = (event as DeltaEvent).delta as LocationManagerDelta
        // Changes to the whole set, the last geo location, home or the selection can each change
        // the landscape to show.
        if (delta.all || delta.lastGeoLocation
            || delta.home || delta.selection
        ) {
            updateLandscape(true)
        }
    }

    private fun stopHighAccuracy() {
        YoModel.locationManager.geoLocationMonitor.releaseHighAccuracy()
    }

    private fun startHighAccuracy() {
        YoModel.locationManager.geoLocationMonitor.requestHighAccuracy()
    }

    private fun updateParallax() {
        // A local debug build keeps parallax off whatever the option says.
        accelerometerController.setEnabled(GeneralOptions.parallax.isEnabled && !DebugFlags.isLocal)
    }

    private fun resetToHome() {
        Log2.log("resetToHome()")
        val locationManager: LocationManager = YoModel.locationManager
        // "#home" is selected with followHome true, then applied before the signals go out.
        locationManager.selectLocation("#home", true)
        locationManager.apply()
        onNativeWindowOpened.dispatch(null)
        onChange.dispatch(null)
    }

    private fun glAtomicResolveSelectedLocationAndLandscape(
        locationId: String,
        landscapeId: String,
        reloadPending: Boolean,
        immediate: Boolean
    ) {
        // Runs on the GL thread. The target location is the one a select task in flight is heading
        // to, or else the one shown. A different target starts a location switch instead of a
        // landscape check. Example: the model shows A while a task heads to B, and a call arrives
        // for B. The ids match, but because the task is still running, the call returns and leaves
        // the landscape to a later update.
        val id = model.location.id
        val task = selectLocationTask
        val cityId = if (task != null) task.locationId else id
        if (cityId != locationId) {
            atomicSelectLocation(locationId, immediate)
            return
        }
        if (selectLocationTask != null) return
        var currentLandscapeId = glView.getLandscapeView().getLandscapeController().getLandscape().id
        val openTask = openLandscapeTask
        // A landscape still opening counts as the current one, so a repeat call for the same id
        // does not start a second open.
        if (openTask != null) {
            currentLandscapeId = openTask.landscapeId
            Log2.log("Landscape taken from openLandscapeTask(), landscapeId=" + openTask.landscapeId)
        }
        // Ids are compared after normalizeId. A pending reload forces the open even when the ids
        // match.
        val needLandscapeSwitch = reloadPending || LandscapeInfo.normalizeId(currentLandscapeId) != LandscapeInfo.normalizeId(landscapeId)
        Log2.log("glAtomicResolveSelectedLocationAndLandscape() needLandscapeSwitch=" + needLandscapeSwitch + ", reloadPending=" + reloadPending + ", currentLandscapeId=" + currentLandscapeId + ", landscapeId=" + landscapeId)
        if (needLandscapeSwitch) {
            openLandscape(landscapeId, immediate)
        }
    }

    private fun goLiveIfNeeded() {
        // One-shot: the flag is cleared before going live, so later calls do nothing until
        // something sets it again.
        if (goLiveOnStart) {
            goLiveOnStart = false
            model.momentModel.momentController.goLive()
        }
    }

    /**
     * Must run on the app thread controller, and only when content is not yet started. The
     * accelerometer and the subclass hook start right away, while the landscape resume and model
     * running flag follow on the GL thread.
     */
    private fun startContent() {
        App.getThreadController().assertThread()
        check(!contentStarted)
        contentStarted = true
        if (logEnabled) {
            Log2.log("YoWindow.startContent()")
        }
        accelerometerController.setRunning(true)
        onContentStart()
        glThreadController.post {
            if (isDestroyed()) return@post
            advanceLandscapeFrames(-1)
            model.setRunning(true)
        }
    }

    /**
     * After preload, each unit of delta becomes one requestPause (when positive) or one
     * requestResume (when negative) on the pause controller. The count is updated in both cases,
     * so afterPreload can replay the pauses requested before the landscape existed. A delta of 0
     * changes nothing.
     */
    private fun advanceLandscapeFrames(delta: Int) {
        if (preloaded) {
            val pauseController = glView.getLandscapeView().getPauseController()
            val abs = Math.abs(delta)
            for (i in 0 until abs) {
                if (delta > 0) {
                    pauseController.requestPause()
                } else {
                    pauseController.requestResume()
                }
            }
        }
        pendingFrames += delta
    }

    /**
     * Mirror of startContent. The pause is posted before onContentStop runs, and the GL-side work
     * is skipped once the window is destroyed.
     */
    private fun stopContent() {
        App.getThreadController().assertThread()
        check(contentStarted)
        contentStarted = false
        if (logEnabled) {
            Log2.log("YoWindow.stopContent()")
        }
        accelerometerController.setRunning(false)
        glThreadController.post(fun() {
            if (isDestroyed()) return
            if (logEnabled) {
                Log2.log("YoWindow.stopContent(), before requestPause()")
            }
            advanceLandscapeFrames(1)
            model.setRunning(false)
        })
        onContentStop()
    }

    private fun updateSoundVolume() {
        val volume = SoundOptions.volume
        // A paused window plays at volume 0 whatever the option says; for example, an option of
        // 0.8 gives 0 while paused.
        val effectiveVolume = if (paused) 0f else volume
        soundManager.setVolume(effectiveVolume)
    }

    fun selectLandscape(name: String) {
        // The name is passed to startSurprise on the GL thread; no landscape open is started.
        glThreadController.post(fun() {
            if (this.glThreadController.isDisposed()) return
            this.glView.getLandscapeView().getLandscapeController().startSurprise(name)
        })
    }

    fun pause() {
        if (logEnabled) {
            Log2.log("App.pause()")
        }
        // A repeated call returns early, so the signals and hooks below run once for each real
        // pause.
        if (paused) {
            Log2.warning("App.pause(), already paused")
            return
        }
        paused = true
        val model = YoModel
        if (model.locationManager.isStarted) {
            stopHighAccuracy()
        }
        if (initialized) {
            updateSoundVolume()
        }
        // Random landscape switches stop while paused. updateLandscape adds the listener again
        // after resume.
        val randomController = model.landscapeManager.randomController
        if (randomController.onSwitch.hasListener(randomLandscapeListener)) {
            randomController.onSwitch.removeListener(randomLandscapeListener)
        }
        onPause.dispatch(null)
        onAppPause()
    }

    fun resume() {
        if (logEnabled) {
            Log2.log("App.resume()")
        }
        // Unlike pause, a repeated call only logs a warning and still runs the full resume.
        if (!paused) {
            Log2.warning("App.resume(), already resumed")
        }
        paused = false
        val model = YoModel
        if (model.locationManager.isStarted) {
            startHighAccuracy()
        }
        onResume.dispatch(null)
        if (initialized) {
            updateSoundVolume()
        }
        // Before preload there is no landscape to update; afterPreload covers both the go-live and
        // the update.
        if (preloaded) {
            this.glThreadController.post {
                goLiveIfNeeded()
            }
            updateLandscape(false)
        }
        onAppResume()
    }

    fun onViewSizeChanged(width: Int, height: Int) {
        App.getThreadController().assertThread()
        viewWidth = width
        viewHeight = height
        // The size is still stored, so a later surface can read the width; only the signal is
        // skipped.
        if (!surfaceReady) return
        glThreadController.post(fun() {
            onViewResize.dispatch(null)
        })
    }


    fun onStart() {
        if (logEnabled) {
            Log2.log("App.onStart()")
        }
        if (!stopped) {
            Log2.warning("App.onStart(), already started")
        }
        stopped = false
        onStart.dispatch(null)
        // Either start or stop keeps the launch-stuck timer in step with visibility while a
        // preload exists.
        preloadTask?.restartLaunchStuckTimer()
        // Before preload, afterPreload starts content instead, once it sees the window is not
        // stopped.
        if (preloaded && !destroyed) {
            if (!contentStarted) {
                startContent()
            }
        }
    }

    fun onStop() {
        if (logEnabled) {
            Log2.log("App.onStop()")
        }
        if (stopped) {
            Log2.warning("App.onStop(), already stopped")
        }
        stopped = true
        onStop.dispatch(null)
        preloadTask?.stopLaunchStuckTimer()
        if (preloaded && !destroyed) {
            if (contentStarted) {
                stopContent()
            }
        }
    }

    fun updateLandscape(immediate: Boolean) {
        // App thread only; the debug flags turn off all landscape switching. Example: the selected
        // location maps to "#random" while not paused. The random listener is added, the current
        // random pick is marked seen, and the resolved id goes on. Before posting, it is replaced
        // by the edited id if the wizard is running.
        App.getThreadController().assertThread()
        if (DebugFlags.isNoLandscapeSwitch || DebugFlags.isLocal) return
        val model = YoModel
        val selectedId = model.locationManager.selectedId
        val landscapeManager = model.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(selectedId)
        val controller = landscapeManager.randomController
        val hasListener = controller.onSwitch.hasListener(randomLandscapeListener)
        if (landscapeId == "#random" && !paused) {
            if (!hasListener) {
                controller.onSwitch.addListener(randomLandscapeListener)
            }
            controller.seeCurrent()
        } else if (hasListener) {
            controller.onSwitch.removeListener(randomLandscapeListener)
        }
        var reloadPending = false
        var id = landscapeManager.resolveLandscapeId(landscapeId)
        if (editLandscapeController.running) {
            val editedId = editLandscapeController.landscapeId
            if (editedId != null) {
                id = editedId
            }
        }
        // The reload flag is consumed here, so one organizer edit forces exactly one reopen.
        val orNull = LandscapeInfoCollection.getOrNull(id)
        if (orNull != null) {
            reloadPending = orNull.isReloadPending
            if (reloadPending) {
                orNull.isReloadPending = false
            }
        }
        // Without a surface nothing is posted; the landscape is checked again by a later update.
        if (surfaceReady) {
            glThreadController.post {
                if (isDestroyed()) return@post
                glAtomicResolveSelectedLocationAndLandscape(selectedId, id, reloadPending, immediate)
            }
        }
    }

    /**
     * Native Android window is about to be opened.
     */
    fun beforeNativeWindowOpen(pauseGl: Boolean = true) {
        if (logEnabled) {
            Log2.log("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCounter)
        }
        App.getThreadController().assertThread()
        // Every call must be matched by one afterNativeWindowClosed. A call with pauseGl false
        // still counts the window, so its close needs canResumeGl false to keep the pause count
        // balanced.
        nativeWindowCounter++
        onNativeWindowChange.dispatch(null)
        glThreadController.post {
            if (logEnabled) {
                Log2.log("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            }
            if (isDestroyed()) return@post
            if (pauseGl) {
                advanceLandscapeFrames(1)
            }
        }
    }

    /**
     * Android window closed.
     */
    fun afterNativeWindowClosed(canResumeGl: Boolean = true) {
        if (logEnabled) {
            Log2.log("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=" + nativeWindowCounter)
        }
        App.getThreadController().assertThread()
        // An unmatched close would drive the counter below 0. It is then reported to the crash
        // reporter and reset to 0.
        nativeWindowCounter--
        if (nativeWindowCounter < 0) {
            val crashReporter = CrashReporter.Companion
            crashReporter.setIntKey("nativeWindowCounter", nativeWindowCounter)
            crashReporter.reportException(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
        }
        onNativeWindowClosed.dispatch(null)
        // The resume is posted even without a surface, since the matching open posted its pause.
        // Only a missing GL thread skips it, as the open could not have posted then either.
        if (!surfaceReady && !isGlThreadReady()) {
            return
        }
        glThreadController.post {
            if (isDestroyed()) return@post
            if (canResumeGl) {
                advanceLandscapeFrames(-1)
            }
        }
    }

    fun onPreloadFinish() {
        // A cancelled preload, a destroyed window or a preload error each return before
        // initialized is set; an error is also reported. Otherwise the controllers are built
        // before their listeners are added. The GL-side afterPreload is posted before
        // onInitialized runs, so that hook can run first.
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        if (logEnabled) {
            Log2.log("YoWindow.onPreloadFinish()")
        }
        if (task.isCancelled) {
            if (logEnabled) {
                Log2.log("YoWindow.onPreloadFinish(), cancelled")
            }
            return
        }
        if (destroyed) return
        val error: RsError? = task.error
        if (error != null) {
            Log2.warning("Preload task finished with an error, error=" + error)
            val crashReporter = CrashReporter.Companion
            crashReporter.setStringKey("error", error.toString())
            crashReporter.reportException(IllegalStateException("Preload task finished with an error"))
            return
        }
        initialized = true
        editLandscapeController = SetupWizard(this)
        editLandscapeController.landscapeIdChangedEvent.addLambda(::onUpdate)
        accelerometerController = SoundController()
        accelerometerController.onChange.addListener(shakeListener)
        // The accelerometer follows the stopped state at this moment; later start and stop calls
        // toggle it in startContent and stopContent.
        accelerometerController.setRunning(!stopped)
        gameController = GameLauncher(glView)
        val model = YoModel
        model.locationManager.onChange.addLambda(::handleLocationManagerDelta)
        model.licenseManager.updateUserOrigin()
        model.options.onChange.addListener(parallaxSettingsListener)
        updateParallax()
        if (stopped && contentStarted) {
            stopContent()
        }
        updateSoundVolume()
        glThreadController.post {
            if (isDestroyed()) return@post
            afterPreload()
        }
        onInitialized()
    }

    fun refreshEditLandscape() {
        // The refresh is posted to the app thread, and only while the window is in EDIT_LANDSCAPE
        // mode.
        if (mode == Mode.EDIT_LANDSCAPE) {
            App.getThreadController().post {
                editLandscapeController.refresh()
            }
        }
    }

    fun markAppPaused() {
        appPaused = true
        // The pause time is kept in GeneralSettings, where markAppResumed reads it back.
        GeneralSettings.appPauseTimestamp = TimeFormat.currentTimeMs()
    }

    fun markAppResumed() {
        appPaused = false
        val now = TimeFormat.currentTimeMs()
        // Example: a pause of 90000 ms only sets the go-live request. A pause of 150000 ms also
        // resets the selection to home. The stored time is then set to 0, so a second resume does
        // not act on it again.
        if (!TimeFormat.isUnset(GeneralSettings.appPauseTimestamp)) {
            if (now - GeneralSettings.appPauseTimestamp > 120000) {
                resetToHome()
            }
            if (now - GeneralSettings.appPauseTimestamp > 60000) {
                goLiveOnStart = true
            }
            GeneralSettings.appPauseTimestamp = 0
        }
        if (preloaded) {
            this.glThreadController.post {
                goLiveIfNeeded()
            }
        }
    }

    private fun afterPreload() {
        // Runs on the GL thread, posted by onPreloadFinish; a cancelled preload stops here, before
        // preloaded is set.
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        if (task.isCancelled) {
            Log2.log("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        preloaded = true

        glView.afterPreload(task)
        val pauseController = glView.getLandscapeView().getPauseController()
        val frames = pendingFrames
        var index = 0
        // Replays the pauses requested before preload; a count of 0 or less requests none.
        while (index < frames) {
            pauseController.requestPause()
            index++
        }
        onPreloadComplete()
        val info = startInfo
        if (info != null) {
            val moment = model.momentModel.moment
            val localDay = info.localDay
            val localTime = info.localTime
            // Day and time apply independently. Either one being non-zero cancels the go-live, so
            // the requested moment is kept.
            if (localDay != 0L) {
                moment.setLocalDay(localDay)
                goLiveOnStart = false
            }
            if (localTime != 0L) {
                moment.setLocalTime(localTime)
                goLiveOnStart = false
            }
            moment.apply()
        }
        onAfterPreloadHook()
        task.dispose()
        // With the task cleared, onStart and onStop no longer touch its launch-stuck timer.
        preloadTask = null
        model.location.onChange.addListener(locationDeltaListener)
        model.momentModel.onChange.addListener(momentListener)
        updateWeather()
        onLandscapeReady.dispatch(null)
        glView.renderer.requestRender()
        // updateLandscape and startContent both assert the app thread, so they are posted there.
        // Content starts only if the window is visible and not already started.
        App.getThreadController().post {
            if (isDestroyed()) return@post
            updateLandscape(false)
            if (!isStopped() && !contentStarted) {
                startContent()
            }
        }
        if (!appPaused) {
            goLiveIfNeeded()
        }
        registerTaskListener()
    }

    fun updateWeather() {
        // Returns once the GL thread controller is disposed. Only "partlyCloudy", "fair" and
        // "mostlyCloudy" count as cloudy; any other value, including a missing one, sets the flag
        // to false on the app thread.
        if (glThreadController.isDisposed()) return
        val value = model.momentModel.weather.sky.clouds.value
        val hasClouds = value == "partlyCloudy" || value == "fair" || value == "mostlyCloudy"
        App.getThreadController().post {
            setCloudy(hasClouds)
        }
    }

    fun setLandscapeForLocation(landscapeId: String, selectToGeoLocation: Boolean) {
        val location = model.location
        val locationManager = location.locationManager
        // A location without a main id throws. When the main location is the geo location and
        // selectToGeoLocation is set, the city is given "#global" and the geo location info holds
        // the real landscape id; otherwise the city takes the id directly.
        val mainId = location.mainId ?: throw IllegalStateException("Required value was null.")
        val info = LocationInfoCollection.get(locationManager.resolveCityId(mainId))
        if (location.isMainGeoLocation && selectToGeoLocation) {
            val geoLocationInfo = locationManager.geoLocationInfo
            info.landscapeId = "#global"
            geoLocationInfo.landscape = landscapeId
        } else {
            info.landscapeId = landscapeId
        }
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    fun openPritaVan(
        landscapeId: String? = null,
        params: Map<String, Any>? = null,
        callback: ((PritaVanResult) -> Unit)? = null
    ) {
        // The organizer's result is handled here before the caller's callback sees it, so the
        // window has already applied the selection by then.
        nativeUi.organizeLandscapes(landscapeId, params) {
            handleOrganizerResult(it)
            callback?.invoke(it)
        }
    }

    /** The organizer with arguments that the debug card builds as a map of nullable entries. */
    @JvmName("openPritaVanWithArgs")
    fun openPritaVan(landscapeId: String?, params: Map<String?, Any?>) {
        // A null key or value makes checkNotNull throw IllegalStateException before the organizer
        // opens.
        val args: Map<String, Any> = params.entries.associate { checkNotNull(it.key) to checkNotNull(it.value) }
        openPritaVan(landscapeId, args, null)
    }

    fun destroy() {
        // The GL thread controller is disposed first, and only when a surface exists. Tasks are
        // cancelled next and listeners removed after that. The model listeners exist only after
        // preload, and the controllers only after initialization, so those flags guard their
        // removal.
        if (surfaceReady) {
            glThreadController.dispose()
        }
        destroyed = true
        preloadTask?.cancel()
        preloadTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        openLandscapeTask?.cancel()
        openLandscapeTask = null
        val model = YoModel
        val controller = model.landscapeManager.randomController
        if (controller.onSwitch.hasListener(randomLandscapeListener)) {
            controller.onSwitch.removeListener(randomLandscapeListener)
        }
        if (preloaded) {
            this.model.location.onChange.removeListener(locationDeltaListener)
            this.model.momentModel.onChange.removeListener(momentListener)
        }
        if (initialized) {
            if (editLandscapeController.running) {
                editLandscapeController.landscapeIdChangedEvent.removeLambda(::onUpdate)
                editLandscapeController.cancel()
            }
            val locationManager = model.locationManager
            locationManager.onChange.removeLambda(::handleLocationManagerDelta)
            accelerometerController.onChange.removeListener(shakeListener)
            accelerometerController.setRunning(false)
            model.options.onChange.removeListener(parallaxSettingsListener)
        }
        onDestroy()
    }

    open fun onDestroy() {}
}
