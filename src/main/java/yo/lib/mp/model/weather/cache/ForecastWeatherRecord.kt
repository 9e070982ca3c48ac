/*
 * Cache record holding a forecast or nowcasting as a time-ordered list of intervals, each linked
 * to its successor, plus the update time, the provider link and a URL. Server answers come in
 * through readForecastJson or readNowcastingJson. writeWeatherJson writes the same shape that
 * readStoredWeatherJson reads back through readForecastJson.
 */
package yo.lib.mp.model.weather.cache

import yo.lib.mp.model.weather.part.WeatherLink
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval

/**
 * A forecast or nowcasting of a location: its intervals in time order, linked through next, read
 * from the server's "intervals": {"interval": [{start, finish, ...moment...}]}.
 */
class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    val intervals = ArrayList<WeatherInterval>()
    var updateTime = 0L
    var url: String? = null
        private set

    /** The provider's page for this forecast, as the server names it. */
    val link = WeatherLink()

    fun setUrl(value: String?) {
        url = value
    }

    override val isWeatherLoaded: Boolean
        get() = intervals.isNotEmpty()

    /**
     * Scans in order and returns the first interval that holds the time, or null when none does.
     */
    fun findIntervalForGmt(gmt: Long): WeatherInterval? = intervals.firstOrNull { it.contains(gmt) }

    fun readForecastJson(weather: JsonObject?) {
        updateTime = MomentWeather.parseTime(JsonUtil.getString(JsonUtil.getObject(weather, "updateTime"), "value"))
        JsonUtil.getObject(weather, "link")?.let { link.readJson(it) }
        readIntervals(weather)
    }

    /** Nowcasting comes with a current request: its own "nowcasting" node beside "weather". */
    fun readNowcastingJson(weather: JsonObject?, nowcasting: JsonObject?) {
        // The update time comes from the current weather node, while the intervals come from the
        // nowcasting node; the link is left as it was.
        updateTime = MomentWeather.parseTime(JsonUtil.getString(JsonUtil.getObject(weather, "updateTime"), "value"))
        readIntervals(nowcasting)
    }

    private fun readIntervals(node: JsonObject?) {
        // Cleared first so a reread never mixes old and new intervals; without an interval array
        // the record stays empty and isWeatherLoaded becomes false.
        intervals.clear()
        val array = JsonUtil.getArray(JsonUtil.getObject(node, "intervals"), "interval") ?: return
        var prev: WeatherInterval? = null
        for (element in array) {
            // Entries that fromJson rejects are skipped, and the chain then links the previous
            // kept interval to the next kept one.
            val interval = WeatherInterval.fromJson(element) ?: continue
            prev?.next = interval
            prev = interval
            intervals.add(interval)
        }
    }

    override fun writeWeatherJson(map: MutableMap<String, JsonElement>) {
        // updateTime and link are written only when set, so a stored record without them reads
        // back with time 0 and the link left untouched.
        if (updateTime != 0L) JsonUtil.putString(JsonUtil.createChildMap(map, "updateTime"), "value", MomentWeather.formatTime(updateTime))
        JsonUtil.putString(map, "url", url)
        if (link.url != null) map["link"] = link.toJsonObject()
        map["intervals"] = JsonObject(mapOf("interval" to JsonArray(intervals.map { it.toJson() })))
    }

    override fun readStoredWeatherJson(json: JsonObject) {
        url = JsonUtil.getString(json, "url")
        readForecastJson(json)
    }
}
