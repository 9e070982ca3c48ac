package yo.lib.mp.model.location.moment

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.MomentWeather

/**
 * Picks the weather of a [MomentModel]: the location's current weather while the moment is live,
 * its forecast for another time, or the current weather when the forecast does not reach it.
 * The debug weather's precipitation, once set, stands over the provider's.
 */
class MomentWeatherController(private val model: MomentModel) {
    /**
     * The provider's weather the model's weather was taken from, null while the location has none.
     */
    var providerWeather: MomentWeather? = null
        private set

    private var source: MomentWeather? = null

    fun getDebugWeather(): MomentWeather? = YoModel.debugWeather

    /**
     * Takes the weather again, as after the debug weather changed, and tells the listeners.
     */
    fun invalidate() {
        update(true)
        model.apply()
    }

    /**
     * With [force] the weather is copied even from the same source, as after the location's
     * weather changed.
     */
    internal fun update(force: Boolean) {
        val locationWeather = model.location.weather
        val current = locationWeather.current.weather
        val forecast = locationWeather.forecast.findForecastIntervalForGmt(model.moment.getGmt())?.weather
        // While live, the forecast for now stands in when the current weather is missing or expired.
        val substituted = model.moment.isLive() && (!current.have || current.isExpired) && forecast != null
        val source = if (model.moment.isLive() && !substituted) current else forecast ?: current
        if (source === this.source && !force) return
        this.source = source
        providerWeather = if (source.have || source !== current) source else null
        val weather = model.weather
        weather.setContent(source)
        weather.isSubstituted = substituted
        if (substituted) {
            weather.original.source = current.source
            weather.original.error = current.error
            weather.original.have = current.have
            weather.original.isExpired = current.isExpired
            weather.original.updateTime = current.updateTime.value
        }
        val debugPrecipitation = getDebugWeather()?.sky?.precipitation
        if (debugPrecipitation != null && debugPrecipitation.have()) {
            weather.sky.precipitation.setContent(debugPrecipitation)
        }
        model.requestDelta().weather = true
    }
}
