package app.ui.scheme

import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.weather.LocationWeather

/**
 * The location's weather load as the window sees it: whether it runs, and the signal of its end.
 */
class WeatherLoadWatch(private val weather: LocationWeather) {
    fun isLoading(): Boolean = weather.weatherTask?.isRunning == true

    /** The running load's finish; ask only while isLoading(). */
    val onFinishSignal: Signal<TaskEvent>
        get() = checkNotNull(weather.weatherTask) { "no weather load" }.onFinishSignal
}
