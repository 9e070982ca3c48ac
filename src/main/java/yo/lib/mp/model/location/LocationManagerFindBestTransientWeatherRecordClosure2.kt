/*
 * Hands each record, null included, straight to the wrapped callback with no other effect.
 */
package yo.lib.mp.model.location

import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class LocationManagerFindBestTransientWeatherRecordClosure2 internal constructor(private val callback: WeatherCacheRecord.Callback) :
  WeatherCacheRecord.Callback {
  override fun run(record: WeatherCacheRecord?) {
    callback.run(record)
  }
}
