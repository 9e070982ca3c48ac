package yo.lib.mp.model.weather.cache

import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import java.io.File

/**
 * Finds the cached record of a request: in memory, else in its file under the weather cache
 * folder, which is then kept in memory too. record stays null when there is none.
 */
class WeatherCacheRecordLoadTask(val request: WeatherRequest) : Task() {
    var record: WeatherCacheRecord? = null
        private set

    override fun doStart() {
        val cache = WeatherManager.cache
        var r = cache.getRecord(request, false)
        if (r == null) {
            val file = File(cache.weatherCachePath, WeatherCache.createCacheFileName(request.locationId, request.requestId, request.resolveProviderId()))
            if (file.exists()) {
                val json = JsonUtil.parseObjectOrNull(file.readText())
                r = json?.let { WeatherCacheRecord.fromJson(it) }
                if (r != null) cache.putRecord(request, r, false, false)
            }
        }
        record = r
        done()
    }

    companion object {
        /** An empty record of the kind the request asks for. */
        fun buildCacheRecord(request: WeatherRequest): WeatherCacheRecord {
            val providerId = request.resolveProviderId()
            return if (request.requestId == "current") CurrentWeatherRecord(request.locationId, request.requestId, providerId)
            else ForecastWeatherRecord(request.locationId, request.requestId, providerId)
        }
    }
}
