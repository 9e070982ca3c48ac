package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.weather.MomentWeather

/**
 * Weather kept for one location, request and provider, with when it was downloaded and for how
 * long the server allowed it to be used (expireAgeSec, from its max-age).
 */
abstract class WeatherCacheRecord(val locationId: String, val requestId: String, val providerId: String?) {
    var error: RsError? = null
    /** ISO time of the last download attempt, successful or not; null if none. */
    var downloadTime: String? = null
        private set
    var successfulDownloadTime = 0L
    var expireAgeSec = -1
    var stationId: String? = null
    var isSavePending = false

    fun setDownloadTime(gmt: Long) {
        downloadTime = MomentWeather.formatTime(gmt)
    }

    val downloadTimeAsDate: Long
        get() = MomentWeather.parseTime(downloadTime)

    abstract val isWeatherLoaded: Boolean

    /** Past its max age since the last successful download. */
    val isExpired: Boolean
        get() = successfulDownloadTime == 0L || expireAgeSec < 0 ||
            System.currentTimeMillis() > successfulDownloadTime + expireAgeSec * 1000L

    /** Loaded, without a later error, and still within its max age. */
    val isUpdated: Boolean
        get() = isWeatherLoaded && error == null && !isExpired

    /** Seconds from the last download to the next one: the max age, or a minute after an error. */
    val nextDownloadIntervalSec: Int
        get() = if (error != null || expireAgeSec < 0) RETRY_INTERVAL_SEC else expireAgeSec

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "locationId", locationId)
        JsonUtil.putString(map, "requestId", requestId)
        JsonUtil.putString(map, "providerId", providerId)
        JsonUtil.putString(map, "downloadTime", downloadTime)
        JsonUtil.putLong(map, "successfulDownloadTime", successfulDownloadTime)
        JsonUtil.putInt(map, "expireAgeSec", expireAgeSec)
        JsonUtil.putString(map, "stationId", stationId)
        error?.let { JsonUtil.putString(map, "error", it.errorId) }
        writeWeatherJson(map)
        return JsonObject(map)
    }

    fun readJson(json: JsonObject) {
        downloadTime = JsonUtil.getString(json, "downloadTime")
        successfulDownloadTime = JsonUtil.getLong(json, "successfulDownloadTime", 0L)
        expireAgeSec = JsonUtil.getInt(json, "expireAgeSec", -1)
        stationId = JsonUtil.getString(json, "stationId")
        error = JsonUtil.getString(json, "error")?.let { RsError(it, null as String?) }
        readStoredWeatherJson(json)
    }

    /** A copy through the stored form, with the same error object. */
    fun clone(): WeatherCacheRecord {
        val result = checkNotNull(fromJson(toJson()))
        result.error = error
        result.isSavePending = isSavePending
        return result
    }

    protected abstract fun writeWeatherJson(map: MutableMap<String, JsonElement>)

    protected abstract fun readStoredWeatherJson(json: JsonObject)

    override fun toString(): String =
        "locationId=$locationId, requestId=$requestId, providerId=$providerId, downloadTime=$downloadTime, expireAgeSec=$expireAgeSec, error=$error, loaded=$isWeatherLoaded"

    interface Callback {
        fun run(record: WeatherCacheRecord?)
    }

    companion object {
        const val RETRY_INTERVAL_SEC = 60

        @JvmStatic
        fun clone(record: WeatherCacheRecord): WeatherCacheRecord = record.clone()

        /** A record of the kind the request id names, read from its stored JSON. */
        fun fromJson(json: JsonObject): WeatherCacheRecord? {
            val locationId = JsonUtil.getString(json, "locationId") ?: return null
            val requestId = JsonUtil.getString(json, "requestId") ?: return null
            val providerId = JsonUtil.getString(json, "providerId")
            val record = if (requestId == "current") CurrentWeatherRecord(locationId, requestId, providerId)
            else ForecastWeatherRecord(locationId, requestId, providerId)
            record.readJson(json)
            return record
        }
    }
}
