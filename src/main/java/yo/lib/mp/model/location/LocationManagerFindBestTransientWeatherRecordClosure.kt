/*
 * Logs the resolved record when recent-weather tracing is on, then hands it unchanged, null
 * included, to the wrapped callback.
 */
package yo.lib.mp.model.location

import app.common.Log2
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class LocationManagerFindBestTransientWeatherRecordClosure internal constructor(private val callback: WeatherCacheRecord.Callback) :
  WeatherCacheRecord.Callback {
  override fun run(record: WeatherCacheRecord?) {
    if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
      Log2.log("resolved home, record...\n" + record)
    }
    callback.run(record)
  }
}
