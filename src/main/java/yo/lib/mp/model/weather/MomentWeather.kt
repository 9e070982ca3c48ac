/*
 * Holds every part of the weather at one moment as mutable objects that are reused, not replaced.
 * readJson() clears all parts, reads each node that is present, and then calls apply(), which
 * derives have and fires snowChange. writeJson() writes the parts back under the same keys,
 * leaving out those that are empty. setContent() and copy() copy field by field, including the
 * state that JSON does not carry (have, isExpired, error, source, substitution), but they fire no
 * signal.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.weather.part.FeelsLikeTemperature
import yo.lib.mp.model.weather.part.Pressure
import yo.lib.mp.model.weather.part.Sky
import yo.lib.mp.model.weather.part.SmartVisibility
import yo.lib.mp.model.weather.part.Temperature
import yo.lib.mp.model.weather.part.WaterWeather
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.part.WeatherNumber
import yo.lib.mp.model.weather.part.Wind
import java.time.Instant

/**
 * The weather at one moment: a current observation or one forecast interval, read from the
 * server's moment node ({"temperature": {"value": ..}, "sky": {...}, "wind": {...}, ...}).
 */
class MomentWeather {
    @JvmField
    val temperature = Temperature()
    /**
     * Built on this weather's own temperature object, so each instance, copies included, has its
     * own pair.
     */
    @JvmField
    val feelsLikeTemperature = FeelsLikeTemperature(temperature)
    @JvmField
    val dewPoint = Temperature()
    @JvmField
    val sky = Sky()
    @JvmField
    val wind = Wind()
    @JvmField
    val pressure = Pressure()
    @JvmField
    val humidity = WeatherNumber()
    @JvmField
    val visibility = SmartVisibility()
    @JvmField
    val water = WaterWeather()
    @JvmField
    val updateTime = TimeValue()
    @JvmField
    val observationTime = TimeValue()
    @JvmField
    val provider = Provider()
    /**
     * Written by MomentWeatherController while isSubstituted is true; cleared and copied along
     * with the rest.
     */
    @JvmField
    val original = MomentWeatherOriginal()
    /** The sun's ultraviolet index, when the provider gives it. */
    @JvmField
    val ultraVioletIndex = WeatherNumber()

    var link = WeatherLink()
    /**
     * Derived by apply() from the parts, but setContent() copies it directly without applying
     * again.
     */
    var have = false
    /**
     * isExpired, error and source are neither read by readJson() nor written by writeJson(); only
     * setContent() and clear() touch them.
     */
    var isExpired = false
    var error: RsError? = null
    var source: String? = null

    /**
     * This weather stands in for the location's own (a forecast shown while the current weather
     * is missing or expired); [original] then tells about the location's own.
     */
    var isSubstituted = false

    /**
     * Fires on each new reading, when the snow cover may have changed.
     */
    @JvmField
    val snowChange = Signal<Any>()

    /**
     * Snow lies around: it snows, or it freezes.
     */
    val isSnowEnabled: Boolean
        get() = sky.precipitation.isSnow || (temperature.isProvided && temperature.value <= 0f)

    /** Set for the user's own weather (UserWeather): one of its ID_WEATHER_* ids. */
    var weatherId: String? = null

    /**
     * Brings every part back to unknown, so that a reading never mixes with an earlier one; it
     * fires no signal.
     */
    fun clear() {
        temperature.clear()
        feelsLikeTemperature.clear()
        dewPoint.clear()
        sky.clear()
        wind.clear()
        pressure.clear()
        humidity.clear()
        visibility.clear()
        // Only the swimming temperature of the water part is kept, read and written.
        water.swimmingTemperature.clear()
        updateTime.value = 0L
        observationTime.value = 0L
        provider.id = null
        original.clear()
        ultraVioletIndex.clear()
        isSubstituted = false
        link = WeatherLink()
        have = false
        isExpired = false
        error = null
        source = null
        weatherId = null
    }

    fun readJson(json: JsonObject?) {
        clear()
        // A null node leaves the weather cleared, with have false, and apply() is not called, so
        // snowChange does not fire.
        if (json == null) return
        provider.id = JsonUtil.getString(JsonUtil.getObject(json, "provider"), "id")
        // Missing or malformed time values become 0 through parseTime().
        updateTime.value = parseTime(JsonUtil.getString(JsonUtil.getObject(json, "updateTime"), "value"))
        observationTime.value = parseTime(JsonUtil.getString(JsonUtil.getObject(json, "observationTime"), "value"))
        temperature.readJson(JsonUtil.getObject(json, "temperature"))
        feelsLikeTemperature.readJson(JsonUtil.getObject(json, "feelsLikeTemperature"))
        dewPoint.readJson(JsonUtil.getObject(json, "dewPoint"))
        sky.readJson(JsonUtil.getObject(json, "sky"))
        wind.readJson(JsonUtil.getObject(json, "wind"))
        pressure.readJson(JsonUtil.getObject(json, "pressure"))
        humidity.readJson(JsonUtil.getObject(json, "humidity"))
        visibility.readJson(JsonUtil.getObject(json, "visibility"))
        water.swimmingTemperature.readJson(JsonUtil.getObject(JsonUtil.getObject(json, "water"), "swimmingTemperature"))
        ultraVioletIndex.readJson(JsonUtil.getObject(json, "uvIndex"))
        // Without a link node, the link stays the fresh WeatherLink that clear() set.
        JsonUtil.getObject(json, "link")?.let { link.readJson(it) }
        weatherId = JsonUtil.getString(json, "weatherId")
        apply()
    }

    /** Takes in the parts set one by one: the weather is there when any main part is. */
    fun apply() {
        // For example, a reading with only wind and pressure gives have false, while one with only
        // a cloud value gives true.
        have = temperature.isProvided || sky.clouds.value != null || sky.precipitation.have()
        snowChange.dispatch(this)
    }

    /**
     * Times of 0 are left out, and so are the water, UV index and link nodes when they are empty;
     * sky and wind always get a child map.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        provider.id?.let { JsonUtil.putString(JsonUtil.createChildMap(map, "provider"), "id", it) }
        if (updateTime.value != 0L) JsonUtil.putString(JsonUtil.createChildMap(map, "updateTime"), "value", formatTime(updateTime.value))
        if (observationTime.value != 0L) JsonUtil.putString(JsonUtil.createChildMap(map, "observationTime"), "value", formatTime(observationTime.value))
        temperature.writeJson(map, "temperature")
        feelsLikeTemperature.writeJson(map, "feelsLikeTemperature")
        dewPoint.writeJson(map, "dewPoint")
        sky.writeJson(JsonUtil.createChildMap(map, "sky"))
        wind.writeJson(JsonUtil.createChildMap(map, "wind"))
        pressure.writeJson(map, "pressure")
        humidity.writeJson(map, "humidity")
        visibility.writeJson(map, "visibility")
        if (water.swimmingTemperature.isProvided) water.swimmingTemperature.writeJson(JsonUtil.createChildMap(map, "water"), "swimmingTemperature")
        if (ultraVioletIndex.isProvided) ultraVioletIndex.writeJson(map, "uvIndex")
        if (link.url != null) map["link"] = link.toJsonObject()
        JsonUtil.putString(map, "weatherId", weatherId)
    }

    /**
     * Nothing is dispatched, so snowChange listeners are not told of the new content.
     */
    fun setContent(other: MomentWeather) {
        temperature.setContent(other.temperature)
        feelsLikeTemperature.setContent(other.feelsLikeTemperature)
        dewPoint.setContent(other.dewPoint)
        sky.setContent(other.sky)
        wind.setContent(other.wind)
        pressure.setContent(other.pressure)
        pressure.trend = other.pressure.trend
        humidity.setContent(other.humidity)
        visibility.setContent(other.visibility)
        water.swimmingTemperature.setContent(other.water.swimmingTemperature)
        ultraVioletIndex.setContent(other.ultraVioletIndex)
        isSubstituted = other.isSubstituted
        original.setContent(other.original)
        updateTime.value = other.updateTime.value
        observationTime.value = other.observationTime.value
        provider.id = other.provider.id
        // The link and error objects are shared with the other weather, not duplicated.
        link = other.link
        have = other.have
        isExpired = other.isExpired
        error = other.error
        source = other.source
        weatherId = other.weatherId
    }

    /**
     * A new instance filled through setContent(); its parts are separate objects, but link and
     * error are shared.
     */
    fun copy(): MomentWeather = MomentWeather().also { it.setContent(this) }

    override fun toString(): String =
        "have=$have, temperature=$temperature, sky: $sky, wind: $wind, pressure=$pressure, humidity=$humidity, provider=${provider.id}"

    class TimeValue {
        /** GMT milliseconds; 0 when unknown. */
        var value = 0L
    }

    class Provider {
        var id: String? = null
    }

    companion object {
        /** ISO-8601 GMT ("2026-12-14T09:00:00Z") to milliseconds; 0 for none. */
        @JvmStatic
        fun parseTime(s: String?): Long {
            // Both null and empty strings give 0, the value writeJson() treats as no time.
            if (s.isNullOrEmpty()) return 0L
            return try {
                Instant.parse(s).toEpochMilli()
            } catch (e: Exception) {
                0L
            }
        }

        /**
         * Instant.toString() gives ISO-8601 in UTC, which parseTime() reads back to the same
         * millisecond.
         */
        @JvmStatic
        fun formatTime(ms: Long): String = Instant.ofEpochMilli(ms).toString()
    }
}
