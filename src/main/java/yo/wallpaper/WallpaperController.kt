/*
 * Keeps a live wallpaper's GL scene matched to the app model: it picks the landscape for the
 * current location (home when none is set), runs landscape-opening and location-selecting tasks
 * through the wait screen, and switches between continuous and on-demand rendering. Work moves
 * between the main thread (model listeners, options, volume) and the GL thread (tasks, render
 * mode, landscape controller) by posting closures, most of which recheck `disposed` first.
 * afterPreload must run on the GL thread before any landscape change is applied, since
 * updateLandscape's GL-side step returns early until then. landscapeTask and selectTask each track
 * the running task of their kind; finish callbacks clear them and dispose cancels them and removes
 * listeners.
 */
package yo.wallpaper

import android.opengl.GLSurfaceView
import app.common.AppContext
import app.common.Task2
import app.log.Logger
import app.common.App
import app.common.Log2
import app.state.Devices
import app.diagnostics.CrashReporter
import app.host.MomentEvent
import app.host.YoHost
import yo.wallpaper2.WallpaperOptions
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadControllerRegistry
import app.sound.SoundController
import android.content.Context
import android.os.PowerManager
import app.waitscreen.WaitScreen
import app.SelectLocationTask
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Drives the wallpaper: landscape and location selection, animation and sleep modes,
 * volume and widget moment changes.
 */
class WallpaperController(val engine: Wallpaper.WallpaperEngine) {
    /**
     * Running state comes from options and power-save mode in updateSoundOptions; onPause and
     * dispose stop it.
     */
    val soundController: SoundController = SoundController()
    /**
     * Set first in dispose; posted closures and listeners may run after it, so they test this flag
     * before touching the engine.
     */
    private var disposed = false
    private var paused = false
    /**
     * Set by afterPreload; until then landscape changes are dropped, updateAnimationMode would
     * fail its check, and dispose skips removing the listeners that afterPreload adds.
     */
    private var preloaded = false
    private var renderer: WallpaperRenderer? = null
    /**
     * Assigned on the main thread by subscribeLocation or selectLocation; dispose tests
     * isInitialized before using it.
     */
    private lateinit var locationInfo: LocationInfo
    /**
     * While a load runs, its landscapeId counts as the current landscape, so a repeated request
     * for the same id does not restart the load.
     */
    private var landscapeTask: OpenLandscapeTask? = null
    /**
     * While non-null, landscape loads are skipped, because a successful selection ends with
     * updateLandscape(true).
     */
    internal var selectTask: SelectLocationTask? = null
    /**
     * Null means "#home" in updateLandscape and afterPreload.
     */
    internal var locationId: String? = null
    /**
     * Starts true to match continuous rendering; updateAnimationMode acts only when the
     * dynamic-mode option differs from this value.
     */
    private var animationEnabled = true
    private var locationReady : Boolean = false
    /**
     * Resolves the landscape for "#home" on the thread that delivers the change, then applies it
     * on the GL thread, where the landscape controller and tasks live.
     */
    private val homeLocationListener = object : EventListener<Event>{
        override fun onEvent(e: Event) {
            val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            engine.glThreadController.post(object : Task2 {
                override fun run() {
                    // applyLandscapeId rejects ids starting with "#", so this depends on the
                    // resolve call returning a concrete id.
                    applyLandscapeId(landscapeId)
                }
            })
        }
    }

    init {
        if (debug) Logger.info("WallpaperController()")
    }

    /**
     * Added to the wait screen in afterPreload; when the wait screen reports done, location
     * subscriptions start, whatever the done flag holds.
     */
    private val animationModeListener = object : WaitScreen.DoneCallback{
        override fun onDone(done: Boolean) {
            subscribeLocation()
        }

    }
    /**
     * Any location-manager change recomputes the landscape without forcing the wait screen.
     */
    private val locationChangeListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            updateLandscape(false)
        }
    }

    /**
     * Runs on the GL thread. The target is compared with the pending load's id, or with the shown
     * landscape when nothing is loading. Example: "A" shown and "B" loading; a request for "B"
     * returns, while a request for "A" starts a new load of "A" and cancels "B".
     */
    private fun applyLandscapeId(landscapeId: String) {
        val landscape = engine.view.screen.getLandscape()
        // Symbolic ids such as "#home" or "#random" must be resolved before this point; the id
        // goes to the crash reporter before the exception is thrown.
        if (landscapeId.startsWith("#")) {
            CrashReporter.setStringKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        val currentLandscapeId = checkNotNull(landscape.info).id
        // Raw ids are compared here, while applyLandscapeChange normalizes both sides first.
        if ((if (landscapeTask != null) landscapeTask!!.landscapeId else currentLandscapeId) == landscapeId) {
            return
        }
        if (selectTask != null) {
            return
        }
        startLandscapeLoad(landscapeId, false)
    }

    /**
     * If the target location differs from the selected one, or from the one being selected, the
     * work goes to selectLocation, and its finish callback later calls updateLandscape(true).
     * Otherwise the same duplicate and busy checks as applyLandscapeId apply. force reaches only
     * selectLocation; the load itself is started with false.
     */
    private fun applyLandscapeChange(locationId: String, landscapeId: String, force: Boolean) {
        val view = engine.view
        val model = engine.glModel
        val modelLocationId = model.location.id
        // A pending selection's location counts as already selected, so a second request for it
        // does not start another task.
        val selectedLocationId = if (selectTask != null) selectTask!!.locationId else modelLocationId
        if (selectedLocationId != locationId) {
            selectLocation(locationId, force)
            return
        }
        var currentLandscapeId = checkNotNull(view.screen.getLandscape().info).id
        if (landscapeTask != null) {
            currentLandscapeId = landscapeTask!!.landscapeId
        }
        if (LandscapeInfo.normalizeId(currentLandscapeId) == LandscapeInfo.normalizeId(landscapeId)) {
            return
        }
        if (selectTask != null) {
            return
        }
        startLandscapeLoad(landscapeId, false)
    }


    /**
     * Triggered by the wait-screen done callback. Wait-screen listeners are added on the calling
     * thread. Model subscriptions and the widget moment update happen on the main thread. Render
     * mode is then reapplied on the GL thread, because applyRenderMode checks the thread it runs
     * on.
     */
    private fun subscribeLocation() {
        if (disposed) return
        val waitScreenController = engine.view.waitScreenController
        waitScreenController.waitScreen.onStateChange.add(emptyListener)
        // Content visibility changes request one frame so they appear even in
        // RENDERMODE_WHEN_DIRTY.
        waitScreenController.waitScreen.onContentVisibilityChange.add(renderListener)
        val locationManager = YoHost.getInstance().model.locationManager
        App.mainThreadController.post {
            if (disposed) return@post
            // Throws if "#home" cannot be resolved to a location id.
            val homeId = checkNotNull(locationManager.resolveId("#home"))
            val info = LocationInfoCollection.get(homeId)
            info.onChange.add(homeLocationListener)
            locationInfo = info
            locationManager.onChange.add(locationChangeListener)
            val model = engine.glModel
            val mainLocation = model.location
            mainLocation.onChange.add(homeLandscapeListener)
            val moment = model.momentModel.moment
            YoHost.getInstance().widgetSelectionController
                .updateMoment("#home", moment)
            locationReady = true
            engine.glThreadController
                .post {
                    if (disposed) return@post
                    applyRenderMode()
                }
        }
    }


    private val emptyListener : EmptyEventListener = EmptyEventListener()
    private val renderListener = object : EventListener<Any?> {
        override fun onEvent(o: Any?) {
            engine.glSurfaceView.requestRender()
        }
    }

    /**
     * Only deltas marked home react; any other event type makes the casts throw
     * ClassCastException. The work is reposted to the main thread, where updateLandscape reads the
     * landscape manager.
     */
    private val homeLandscapeListener = object : EventListener<Event>{
        override fun onEvent(e: Event) {
            if (disposed) return
            val locationDelta = (e as DeltaEvent).delta as LocationDelta
            if (locationDelta.home) {
                App.mainThreadController
                    .post(object : Task2 {
                        override fun run() {
                            if (disposed) return
                            updateLandscape(false)
                        }
                    })
            }
        }
    }

    /**
     * Runs on the main thread, since updateVolume asserts it. Reapplies sound, volume and
     * landscape from the options, then on the GL thread the animation mode and a screen
     * invalidate.
     */
    private fun refreshDisplay() {
        updateSoundOptions()
        updateVolume()
        updateLandscape(false)
        engine.glThreadController
            .post{
                if (disposed) return@post
                // updateAnimationMode checks preloaded, so before afterPreload only the
                // invalidate runs.
                if (preloaded) {
                    updateAnimationMode()
                }
                engine.view.screen.invalidate()
            }

    }

    private fun updateSoundOptions() {
        // Example: dynamic mode on, parallax on, power save on gives enabled but not running;
        // turning power save off lets it run at the next call.
        soundController.setRunning(
                WallpaperOptions.isDynamicMode && WallpaperOptions.parallax.isEnabled && !(AppContext.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
        )
        soundController.setEnabled(WallpaperOptions.parallax.isEnabled)
    }

    /**
     * Must run on the GL thread after preload; check(preloaded) throws IllegalStateException
     * otherwise. Example: dynamic mode switched off while animating pauses the landscape
     * controller, makes the renderer listen and moves to on-demand rendering.
     */
    private fun updateAnimationMode() {
        check(preloaded)
        val newMode = WallpaperOptions.isDynamicMode
        if (animationEnabled == newMode) return
        animationEnabled = newMode
        val touchController = engine.view.screen.landscapeController
        if (newMode) {
            Logger.info("updateAnimationMode() before releaseSleep()")
            touchController.resume()
        } else {
            Logger.info("updateAnimationMode() before requestSleep()")
            touchController.pause()
        }
        // The renderer listens only while animation is off; it is skipped while createRenderer has
        // not been called.
        renderer?.setListening(!newMode)
        applyRenderMode()
    }

    /**
     * Fails unless the calling thread has a registered controller and passes its checkThread.
     * requestRender draws one frame straight away, so the new mode shows even when rendering only
     * on demand.
     */
    private fun applyRenderMode() {
        val threadController = checkNotNull(ThreadControllerRegistry.getCurrentController())
        threadController.checkThread()
        val view = engine.glSurfaceView
        view.renderMode = if (animationEnabled) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY
        view.requestRender()
    }

    /**
     * The landscape id and random-switch subscription are handled on the calling thread; the
     * change is applied on the GL thread, and nothing happens there before preload.
     */
    private fun updateLandscape(force: Boolean) {
        val locationId = this.locationId ?: "#home"
        val landscapeManager = YoModel.landscapeManager
        var landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomLandscapeController = landscapeManager.randomController
        val isListenerAttached = randomLandscapeController.onSwitch.hasListener(randomChangeListener)

        // Random switches are followed only while "#random" is chosen and the engine is not
        // paused; in every other case the listener is removed.
        if ("#random" == landscapeId && !engine.isPaused) {
            if (!isListenerAttached) randomLandscapeController.onSwitch.add(randomChangeListener)
            randomLandscapeController.seeCurrent()
        } else if (isListenerAttached) {
            randomLandscapeController.onSwitch.remove(randomChangeListener)
        }

        // Resolved only after the "#random" test, which needs the unresolved id.
        landscapeId = landscapeManager.resolveLandscapeId(landscapeId)
        engine.glThreadController
            .post{
                if (disposed) return@post
                if (!preloaded) return@post
                applyLandscapeChange(locationId, landscapeId, force)
            }

    }
    /**
     * Each random switch recomputes the landscape without forcing.
     */
    private val randomChangeListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            Logger.info("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
            updateLandscape(false)
        }
    }

    /**
     * Added on the main thread in afterPreload; an event that arrives after dispose throws instead
     * of refreshing.
     */
    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (disposed) {
                Logger.error("WallpaperController is disposed, skipped")
                throw RuntimeException("WallpaperController is disposed, skipped")
            }
            refreshDisplay()
        }
    }

    /**
     * Hands the moment event, with this controller, to a LocationApplier run on the GL thread.
     */
    private val widgetMomentListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val event = e as MomentEvent
            engine.glThreadController
                .post(LocationApplier(this@WallpaperController, event))
        }
    }

    /**
     * disposed is set before anything else so that pending closures return early. Listeners that
     * only afterPreload adds are removed only when preloaded. Both tasks are cancelled and their
     * fields cleared.
     */
    fun dispose() {
        if (debug) Logger.info("WallpaperController.dispose()")
        disposed = true

        if (preloaded) {
            val host = YoHost.getInstance()
            val widgetSelectionC = host.widgetSelectionController
            widgetSelectionC?.onMomentChange?.remove(widgetMomentListener)
            YoModel.options.onChange.remove(optionsListener)
            val wallpaperRender = renderer
            wallpaperRender?.stopListening()
        }
        soundController.setRunning(false)

        val task: OpenLandscapeTask? = landscapeTask
        task?.cancel()
        landscapeTask = null

        val selectLocationTask: SelectLocationTask? = selectTask
        selectLocationTask?.cancel()
        selectTask = null

        if (preloaded) {
            YoHost.getInstance().model.locationManager.onChange.remove(locationChangeListener)
        }
        // Initialization shows that a LocationInfo subscription was made, in subscribeLocation or
        // selectLocation.
        if (this::locationInfo.isInitialized){
            locationInfo.onChange.remove(homeLocationListener)
            engine.glModel.location.onChange.remove(homeLandscapeListener)
        }

        val random = YoModel.landscapeManager.randomController
        if (random.onSwitch.hasListener(randomChangeListener)) {
            random.onSwitch.remove(randomChangeListener)
        }
    }

    /**
     * Must run on the GL thread, which is checked after preloaded is set. Order matters: preloaded
     * must be true before the closing updateAnimationMode. Because animationEnabled starts true, a
     * non-dynamic option at this point pauses the scene and switches to on-demand rendering.
     */
    fun afterPreload() {
        preloaded = true
        val host = YoHost.getInstance()
        val widgetSelectionC = host.widgetSelectionController
        widgetSelectionC.onMomentChange.add(widgetMomentListener)

        val threadController = engine.glThreadController
        threadController.checkThread()

        // onPause before preload could not pause the landscape controller, because its GL step
        // needs preloaded, so the pause is applied here.
        if(paused){
            Log2.info("glAfterPreload(), before requestSleep() because paused")
            engine.view.screen.landscapeController.pause()
        }
        threadController.post {
            val waitScreenController = engine.view.waitScreenController
            waitScreenController.addDoneCallback(animationModeListener)
        }

        // Read on the GL thread now; the main-thread closure below uses this captured value.
        val preloadLocation = locationId ?: "#home"

        App.mainThreadController.post {
            if (disposed) return@post
            refreshDisplay()
            YoModel.options.onChange.add(this.optionsListener)
            val manager = YoModel.landscapeManager
            val landscapeId = manager.findLandscapeIdForLocationId(preloadLocation)
            val randomController = manager.randomController
            // Repeats the random subscription for the captured location, adding the listener only
            // if it is missing so it is never registered twice.
            if ("#random" == landscapeId && !engine.isPaused) {
                randomController.seeCurrent()
                if(!randomController.onSwitch.hasListener(this.randomChangeListener)){
                    randomController.onSwitch.add(this.randomChangeListener)
                }
            }
        }

        this.updateAnimationMode()
    }

    /**
     * Runs on the main thread, since updateVolume asserts it. Sound stops and volume is set from
     * the engine's paused state. If the renderer is ready, render mode is reapplied and the scene
     * is paused on the GL thread; random switches are ignored until resume.
     */
    fun onPause() {
        paused = true
        soundController.setRunning(false)
        updateVolume()
        val screenRenderer =  engine.view.renderer
        // Before the renderer is ready there is no GL state to switch; onResume has the same
        // guard.
        if (screenRenderer.isReady()) {
            engine.glThreadController
                .post{
                    applyRenderMode()
                    if (preloaded) {
                        val touchController = engine.view.screen.landscapeController
                        if (debug) Logger.info("onPause() before requestSleep()")
                        touchController.pause()
                    }
                }

        }
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.hasListener(this.randomChangeListener)) {
            randomController.onSwitch.remove(this.randomChangeListener)
        }
    }

    fun onResume() {
        paused = false
        updateSoundOptions()
        updateVolume()
        // Before the model load finishes or the renderer is ready, only sound and volume are
        // restored.
        if (!YoModel.loadTask.isFinished) {
            return
        }
        val screenRenderer = engine.view.renderer
        if (!screenRenderer.isReady()) {
            return
        }
        updateLandscape(false)
        engine.glThreadController
            .post{
                applyRenderMode()
                if (preloaded) {
                    val touchController = engine.view.screen.landscapeController
                    if (debug) Logger.info("onResume() before releaseSleep()")
                    touchController.resume()
                }
            }


    }

    /**
     * Main thread only. Example: volume 0.7 with the engine paused sets 0.0 and dispatches
     * nothing; unpaused it sets 0.7 and dispatches the change event.
     */
    fun updateVolume(){
        App.mainThreadController.assertThread()
        val volume = WallpaperOptions.sound.volume
        val realVolume = if (engine.isPaused) 0.0f else volume
        engine.soundManager.setVolume(realVolume)
        if (!engine.isPaused) {
            engine.soundManager.changeEvent.dispatch(null)
        }
    }

    /**
     * Cancels any running load first, then starts the new task through the wait screen with force.
     * The finish listener disposes the task and clears landscapeTask whether it succeeded, failed
     * or was cancelled.
     */
    fun startLandscapeLoad(landscapeId: String, force: Boolean) {
        if (landscapeTask != null) {
            landscapeTask?.cancel()
        }

        val touchController = engine.view.screen.landscapeController
        val nest = touchController.nest
        val task = OpenLandscapeTask(nest, landscapeId)
        task.onFinishCallback = LandscapeTaskFinishListener(task, this)
        engine.view.waitScreenController.startTask(task, force)
        landscapeTask = task
    }
    /**
     * A null id is logged and ignored. On the main thread the home-location listener moves to the
     * resolved location's info. The task is then created, started and recorded on the GL thread,
     * which owns selectTask.
     */
    fun selectLocation(locationId: String?, force: Boolean) {
        if (locationId == null) {
            Logger.warn("atomicSelectLocation(), locationId=null, skipped")
            return
        }

        val view = engine.view
        App.mainThreadController
            .post {
                if (disposed) return@post
                if (this::locationInfo.isInitialized) locationInfo.onChange.remove(homeLocationListener)
                val locationManager = YoHost.getInstance().model.locationManager
                val resolvedId = checkNotNull(locationManager.resolveId(locationId))
                locationInfo = LocationInfoCollection.get(resolvedId)
                locationInfo.onChange.add(homeLocationListener)

                var landscapeId: String? = null
                // Only "#home" gets an override landscape id; other locations pass null.
                if (locationId == "#home") {
                    landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
                }

                engine.glThreadController
                    .post{
                        if (disposed) return@post
                        val model = engine.glModel
                        val mainLocation = model.location
                        val touchController = view.screen.landscapeController
                        val nest = touchController.nest
                        val task = SelectLocationTask(mainLocation, nest, locationId)
                        task.setOverrideLandscapeId(landscapeId)
                        engine.view.waitScreenController.startTask(task, force)
                        val previousTask = selectTask
                        // A still-running earlier selection is cancelled only after the new task
                        // has started.
                        if (previousTask != null) {
                            Logger.warn("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=$locationId")
                            previousTask.cancel()
                        }

                        selectTask = task
                        task.onFinishCallback = SelectLocationFinishListener()
                    }
            }

    }

    /**
     * Holds the task and controller explicitly because the class is not inner; clearing the field
     * lets the next request compare against the shown landscape.
     */
    private class LandscapeTaskFinishListener(
        private val task: OpenLandscapeTask,
        private val controller: WallpaperController
    ) : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            task.dispose()
            controller.landscapeTask = null
        }
    }

    private class EmptyEventListener : EventListener<Any?> {
        override fun onEvent(o: Any?) {
            // no-op
        }
    }

    /**
     * Clears selectTask only if this task is still the current one, since a newer selection may
     * have replaced it. Cancelled or failed tasks stop here. A success forces a landscape update
     * on the main thread for the new location.
     */
    private inner class SelectLocationFinishListener : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === selectTask) {
                selectTask = null
            }
            if (task.isCancelled || task.error != null) {
                return
            }
            // The finish callback is expected on the GL thread, and checkThread fails otherwise.
            engine.glThreadController.checkThread()
            val dispatch = App.mainThreadController
            dispatch.post(object : Task2 {
                override fun run() {
                    if (disposed) return
                    updateLandscape(true)
                }
            })
        }
    }

    companion object {
        /**
         * Enables the extra info logs in the constructor, dispose, onPause and onResume.
         */
        var debug = false
    }

    /**
     * Until this is called, renderer is null and the setListening and stopListening calls are
     * skipped.
     */
    fun createRenderer(){
        renderer = WallpaperRenderer(this)
    }

}
