/*
 * Finish handler for a nowcasting cache load. If the load produced a record, its clone is set as
 * the task's nowcasting record. task.mainRecordsReady is then called whether or not a record was
 * found.
 */
package yo.lib.mp.model.location.weather

import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

class ForecastWeatherCacheRecordsTaskRequestNowcastingRecordClosure internal constructor(private val cacheLoadTask: WeatherCacheRecordLoadTask, private val task: ForecastWeather.CacheRecordsTask) : Task.Callback {

    override fun onFinish(event: TaskEvent) {
        val record = cacheLoadTask.record
        if (record != null) {
            task.setNowcastingRecord(WeatherCacheRecord.clone(record))
        }

        task.mainRecordsReady()
    }

}
