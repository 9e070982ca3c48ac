/*
 * Selects a location and switches the landscape to match, as a composite of subtasks. doInit adds
 * a background RunnableTask that resolves the id. If location info is cached, it calls
 * selectLandscape at once; otherwise it downloads the info and locationInfoListener calls
 * selectLandscape afterwards. selectLandscape starts a weather load, picks the landscape id and
 * selects the location. landscapeLoadedCallback then loads a new landscape when that id differs
 * from the one shown. The nest stays hidden from doStart until doFinish, which installs the loaded
 * landscape.
 */
package app

import app.common.App
import app.common.Task2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.LandscapeTaskFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask

class SelectLocationTask(private val location: Location, private val landscapeNest: LandscapeContainer, val locationId: String) : CompositeTask() {
    /**
     * When set before selectLandscape runs, it replaces the id the landscape manager would resolve
     * for the location.
     */
    private var overrideLandscapeId: String? = null
    /**
     * Assigned only in selectLandscape, so landscapeLoadedCallback checks isInitialized to ignore
     * finishes that come before a selection.
     */
    private lateinit var resolvedLandscapeId: String
    private var landscape: LandscapeLoadTask? = null
    /**
     * Held while the download runs so doFinish can cancel it, and cleared by the listener when the
     * download ends.
     */
    private var locationInfoTask: LocationInfoDownloadTask? = null

    private val locationInfoListener = object : EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            val task = event.task
            // The listener removes itself, so it handles only one finish.
            task.onFinishSignal.removeListener(this)
            this@SelectLocationTask.locationInfoTask = null
            // After a failed download, nothing is selected and no landscape load is added.
            if (!task.isSuccess) {
                return
            }
            this@SelectLocationTask.selectLandscape()
            // The landscape is checked on this task's own thread, as after a cached info.
            this@SelectLocationTask.threadController.post {
                if (this@SelectLocationTask.isRunning) this@SelectLocationTask.landscapeLoadedCallback.onFinish(event)
            }
        }
    }

    init {
        cancellable = true
        name = "SelectLocationTask, locationId=${locationId}"
    }

    private fun selectLandscape() {
        App.backgroundThread.checkThread()
        val weatherRequest = YoModel.locationManager.createWeatherRequest(locationId, "current")
        weatherRequest.clientItem = "selectLocationTask"
        val task = WeatherLoadTask(weatherRequest)
        task.name += " from onLocationInfoKnown.SelectLocationTask"
        task.userCanRetryAfterError = false
        // The weather is loaded alongside the landscape, limited by a 2000 ms TimeoutTask, and the
        // user is not offered a retry on error.
        add(TimeoutTask(2000L, task), true)
        val manager = YoModel.landscapeManager
        resolvedLandscapeId = overrideLandscapeId ?: manager.resolveLandscapeIdForLocationId(locationId)
        // A native id whose factory is missing from the nest's context is replaced by the fixed
        // village id before the load task is built.
        if (NativeLandscapeIds.isNative(resolvedLandscapeId)) {
            if (landscapeNest.context.factories[resolvedLandscapeId] == null) {
                resolvedLandscapeId = "com.yowindow.village"
            }
        }
        location.select(locationId)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            if (locationInfoTask != null) {
                // The cancel is posted to the background thread, where the download was added. The
                // field is read again there because the listener may have cleared it in the
                // meantime.
                App.backgroundThread.post {
                    val task = locationInfoTask
                    if (task != null && task.isRunning) {
                        task.cancel()
                    }
                }
            }
        } else {
            landscapeNest.setVisible(true)
            // On error the nest becomes visible again but keeps the landscape it already had.
            if (error != null) {
                return
            }
            val task = landscape
            // landscape is non-null only when a different id had to be loaded; otherwise the shown
            // landscape already matches.
            if (task != null) {
                landscapeNest.setLandscape(task.landscape)
            }
        }
    }

    override fun doInit() {
        super.doInit()
        val task = RunnableTask(App.backgroundThread, object : Task2 {
            override fun run() {
                // If the id cannot be resolved, the exception fails the runnable and, with it, the
                // selection.
                val locationId = YoModel.locationManager.resolveId(this@SelectLocationTask.locationId) ?: throw IllegalStateException("Required value was null.")
                if (LocationInfoCollection.getOrNull(locationId) != null) {
                    this@SelectLocationTask.selectLandscape()
                    return
                }
                val request = ServerLocationInfoRequest(locationId)
                request.clientItem = "SelectLocationTask"
                val locationInfoTask = LocationInfoDownloadTask(request)
                locationInfoTask.name = "LocationInfoDownloadTask from SelectLocationTask"
                locationInfoTask.onFinishSignal.addListener(this@SelectLocationTask.locationInfoListener)
                add(locationInfoTask, true)
                this@SelectLocationTask.locationInfoTask = locationInfoTask
            }
        })
        // In the cached case this fires with resolvedLandscapeId already set. In the download case
        // it returns early, and locationInfoListener calls it again later.
        task.onFinishCallback = landscapeLoadedCallback
        add(task)
    }

    private val landscapeLoadedCallback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess || !this@SelectLocationTask::resolvedLandscapeId.isInitialized) return
            this@SelectLocationTask.landscape = null
            val actualLandscapeId = landscapeNest.getLandscape().requireInfo().id
            // Example: the nest shows the village landscape and the resolved id is another one, so
            // the nest is reset now and a load task is added below.
            if (resolvedLandscapeId != actualLandscapeId) {
                landscapeNest.resetLandscape()
            }
            val momentModel = landscapeNest.context.momentModel
            momentModel.location.apply()
            momentModel.apply()
            if (resolvedLandscapeId != actualLandscapeId) {
                val task = LandscapeTaskFactory.createTask(landscapeNest.context, resolvedLandscapeId)
                add(task, true)
                landscape = task
            }
        }
    }

    override fun doStart() {
        // Kept hidden through the whole selection and made visible again in doFinish, whether the
        // task succeeds or fails.
        landscapeNest.setVisible(false)
        super.doStart()
    }

    fun setOverrideLandscapeId(landscapeId: String?) {
        overrideLandscapeId = landscapeId
    }
}
