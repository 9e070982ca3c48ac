/*
 * Callback that starts a weather load for the panel's current location.
 */
package app.weather.icon

internal class LoadWeatherAction(
    private val panel: WeatherStatePanel
) : () -> Unit {

    override fun invoke() {
        val weather = panel.momentModel.location.weather
        weather.loadWeather(true, 0L, true)
    }
}
