package yo.lib.mp.model.location.weather

import app.common.App
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDelta

/**
 * Aggregates current and forecast weather for one location, merges their changes into a single
 * pending delta and groups their load tasks under one shared task group.
 */
class LocationWeather(location: Location) {

    private val location: Location = location
    private var myDelta: LocationWeatherDelta? = null

    var onChange = Signal<Event>()
    var weatherTask: TaskGroup? = null
    var onNewTask = Signal<Event>()

    /**
     * Weather status relative to the current time.
     */
    @JvmField
    var current: CurrentWeather = CurrentWeather(location)

    /**
     * All days of forecast.
     */
    @JvmField
    var forecast: ForecastWeather = ForecastWeather(location)

    private val onCurrentTaskLaunch = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val value = (event as NewTaskEvent).task
            handleWeatherLoadTaskLaunch(value)
        }
    }

    private val onCurrentChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            requestDelta().current = true
            apply()
        }
    }

    private val onForecastTaskLaunch = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val value = (event as NewTaskEvent).task
            handleWeatherLoadTaskLaunch(value)
        }
    }

    private val onForecastChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            requestDelta().forecast = true
            apply()
        }
    }

    init{
        current.onNewTask.add(onCurrentTaskLaunch)
        current.onChange.add(onCurrentChange)
        forecast.onNewTask.add(onForecastTaskLaunch)
        forecast.onChange.add(onForecastChange)
    }

    private val myWeatherUpdateWatcher = TaskGroup().apply {
        name = "WeatherReady"
        watcher = true
    }

    fun apply() {
        location.threadController.checkThread()
        // Nothing is dispatched when no change was requested since the last apply.
        val delta = myDelta ?: return
        val event = DeltaEvent(Event.changeType(), delta)
        // Cleared before dispatch, so listeners that call requestDelta start a fresh delta instead
        // of mutating the one being delivered.
        myDelta = null
        onChange.dispatch(event)
    }

    fun dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch)
        current.onChange.remove(onCurrentChange)
        current.dispose()
        forecast.onNewTask.remove(onForecastTaskLaunch)
        forecast.onChange.remove(onForecastChange)
        forecast.dispose()
        // Cancellation is posted to the app thread, and the running state is checked there rather
        // than at dispose time.
        App.getThreadController().post {
            weatherTask?.let {
                if (!it.isRunning) return@let
                it.cancel()
            }
        }
    }

    /**
     * Returns the pending change delta, or null when there is none.
     */
    fun getDelta(): LocationWeatherDelta? {
        location.threadController.checkThread()
        return this.myDelta
    }

    fun handleWeatherLoadTaskLaunch(loadTask: Task) {
        App.getThreadController().checkThread()
        // Load tasks launched by current and forecast share one group while it exists; a new group
        // is created only after the previous one finished and cleared weatherTask.
        val task = weatherTask ?: TaskGroup().also {
            it.label = "Location Weather load"
            it.name = it.label
            weatherTask = it
        }

        // A finished group takes no more children, so the load task is left untouched.
        if (task.isFinished) {
            return
        }

        task.add(loadTask, true, null)

        // Once the group is running, the added child joins it and the listeners are already
        // attached.
        if (task.isRunning) {
            return
        }

        class OnTaskStart:EventListener<TaskEvent> {

            override fun onEvent(event: TaskEvent) {
                val e = NewTaskEvent(task)
                onNewTask.dispatch(e)
            }

        }

        val onTaskStart: EventListener<TaskEvent> = OnTaskStart()
        class OnTaskFinish:EventListener<TaskEvent> {

            override fun onEvent(e: TaskEvent) {
                task.onStartSignal.remove(onTaskStart)
                task.onFinishSignal.remove(this)
                // Dropping the group here lets the next load launch start a new one.
                weatherTask = null
            }
        }
        val onTaskFinish: EventListener<TaskEvent> = OnTaskFinish()
        task.onStartSignal.addPersistentListener(onTaskStart)
        task.onFinishSignal.addPersistentListener(onTaskFinish)
        task.start()
    }

    /**
     * Requests weather load for both current and forecast weather.
     */
    fun loadWeather(force: Boolean, timerMs: Long, isOneoff: Boolean) {
        App.getThreadController().checkThread()
        current.loadWeather(force, timerMs, isOneoff)
        forecast.loadWeather(force, timerMs, isOneoff)
    }

    fun locationInfoChange(delta: LocationInfoDelta) {
        App.getThreadController().checkThread()
        // A landscape-only change does not affect weather, so both loads are skipped unless
        // everything changed.
        if (!delta.all && delta.landscape) {
            return
        }
        current.locationChange()
        forecast.locationChange()
    }

    fun locationSelected() {
        App.getThreadController().checkThread()
        current.locationChange()
        forecast.locationChange()
    }

    fun requestDelta(): LocationWeatherDelta {
        location.threadController.checkThread()
        // Reuses the pending delta so several changes before one apply are merged into a single
        // event.
        val result = this.myDelta ?: LocationWeatherDelta()
        myDelta = result
        return result
    }

    /**
     * Start waiting for weather update.
     * @param task
     */

    fun weatherUpdateStart(task:Task) {
        App.getThreadController().checkThread()
        myWeatherUpdateWatcher.add(task)
    }
}
