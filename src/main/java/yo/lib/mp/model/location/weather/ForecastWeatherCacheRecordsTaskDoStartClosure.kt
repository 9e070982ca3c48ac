/*
 * Callback for a forecast CacheRecordsTask's first lookup. When that lookup yields no record, it
 * asks the weather cache asynchronously with the task's request. Either way the resulting record,
 * possibly null, goes to task.onLongtermRecordReady.
 */
package yo.lib.mp.model.location.weather

import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class ForecastWeatherCacheRecordsTaskDoStartClosure internal constructor(private val weatherCache: WeatherCache, private val task: ForecastWeather.CacheRecordsTask) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        if (record == null) {
            weatherCache.asyncRequestRecord(task.request, object : WeatherCacheRecord.Callback {
                override fun run(record: WeatherCacheRecord?) {
                    task.onLongtermRecordReady(record)
                }
            })
        } else {
            task.onLongtermRecordReady(record)
        }
    }
}
