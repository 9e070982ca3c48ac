package app

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The window's own model on the GL side: the location it shows and that location's moment model
 * (time and weather), which the landscape, the HUD and the weather panels read.
 */
open class WindowModel(clientItem: String) {
    val location = Location(YoModel.locationManager, clientItem)

    val momentModel = MomentModel(location, clientItem).also { location.momentModel = it }

    /** The window's location, as the guides read it. */
    fun getModel(): Location = location

    /**
     * While the window's content runs, the location's weather is kept fresh.
     */
    fun setRunning(value: Boolean) {
        location.weather.current.setAutoUpdate(value)
        location.weather.forecast.setAutoUpdate(value)
    }

    /**
     * Downloads the location's current weather and forecast again, now.
     */
    fun reloadWeather() {
        location.weather.loadWeather(true, 0L, true)
    }

    open fun dispose() {
        momentModel.dispose()
        location.dispose()
    }
}
