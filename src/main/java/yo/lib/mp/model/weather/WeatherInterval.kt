/*
 * Holds the forecast weather of one time span and a link to the following span. Its JSON form has
 * "start" and "finish" times plus the moment fields, and fromJson reads that same form back.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/** The weather over a time span of a forecast: [start, end) in GMT milliseconds. */
class WeatherInterval(var start: Long, var end: Long) {
    @JvmField
    val weather = MomentWeather()

    /** The weather, for Java callers that read it through a getter. */
    fun getWeather(): MomentWeather = weather
    /**
     * Set by the record that reads the interval list; it stays null on the last interval.
     */
    var next: WeatherInterval? = null

    /**
     * The span is half-open: for adjacent spans [a, b) and [b, c), time b belongs only to the
     * second.
     */
    fun contains(gmt: Long): Boolean = gmt >= start && gmt < end

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "start", MomentWeather.formatTime(start))
        JsonUtil.putString(map, "finish", MomentWeather.formatTime(end))
        weather.writeJson(map)
        return JsonObject(map)
    }

    override fun toString(): String = MomentWeather.formatTime(start) + " - " + MomentWeather.formatTime(end) + ": " + weather

    companion object {
        fun fromJson(json: JsonElement?): WeatherInterval? {
            val obj = json as? JsonObject ?: return null
            val start = MomentWeather.parseTime(JsonUtil.getString(obj, "start"))
            val end = MomentWeather.parseTime(JsonUtil.getString(obj, "finish"))
            // If either time parses to 0 the interval is dropped, and the caller skips it.
            if (start == 0L || end == 0L) return null
            val interval = WeatherInterval(start, end)
            interval.weather.readJson(obj)
            return interval
        }
    }
}
