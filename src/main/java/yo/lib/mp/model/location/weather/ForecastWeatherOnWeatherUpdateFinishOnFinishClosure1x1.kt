/*
 * Closure that passes a finished CacheRecordsTask to cacheRecordsReady, unless the ForecastWeather
 * was disposed before it runs.
 */
package yo.lib.mp.model.location.weather

internal class ForecastWeatherOnWeatherUpdateFinishOnFinishClosure1x1 internal constructor(private val weather: ForecastWeather, private val task: ForecastWeather.CacheRecordsTask) : () -> Unit {
    override fun invoke() {
        if (weather.isDisposed) {
            return
        }

        weather.cacheRecordsReady(task)
    }
}
