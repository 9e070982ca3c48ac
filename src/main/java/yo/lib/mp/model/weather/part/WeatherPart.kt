package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil

/**
 * A numeric weather value as the server sends it: {"value": "12.3"}; NaN when not provided. The
 * part may carry the error the provider reported for it.
 */
open class WeatherNumber {
    var value = Float.NaN
    var error: RsError? = null

    val isProvided: Boolean
        get() = !value.isNaN()

    fun isNaN(): Boolean = value.isNaN()

    fun setNumber(v: Float) {
        value = v
    }

    open fun clear() {
        value = Float.NaN
        error = null
    }

    open fun readJson(json: JsonObject?) {
        clear()
        if (json == null) return
        value = JsonUtil.getFloat(json, "value")
    }

    open fun writeJson(map: MutableMap<String, JsonElement>, key: String) {
        if (value.isNaN()) return
        val node = JsonUtil.createChildMap(map, key)
        JsonUtil.putString(node, "value", value.toString())
    }

    open fun setContent(other: WeatherNumber) {
        value = other.value
        error = other.error
    }

    override fun toString(): String = if (value.isNaN()) "?" else value.toString()
}

class Temperature : WeatherNumber()

/** Feels-like temperature; safeValue falls back to the air temperature when none is given. */
class FeelsLikeTemperature(private val air: Temperature) : WeatherNumber() {
    val safeValue: Float
        get() = if (value.isNaN()) air.value else value
}

class Pressure : WeatherNumber() {
    /** Change in mbar per hour; NaN when unknown. */
    var trend = Float.NaN

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        trend = JsonUtil.getFloat(json, "trend")
    }

    override fun clear() {
        super.clear()
        trend = Float.NaN
    }
}

/** Wind speed in m/s; at or below SPEED_CALM the air is calm. */
class WindSpeed : WeatherNumber() {
    val isCalm: Boolean
        get() = !value.isNaN() && value <= 0f
}

/** Where the wind blows from, in degrees; "variable" when it keeps turning. */
class WindDirection : WeatherNumber() {
    @JvmField
    var variable = false

    override fun readJson(json: JsonObject?) {
        super.readJson(json)
        variable = JsonUtil.getBoolean(json, "variable", false)
    }

    override fun clear() {
        super.clear()
        variable = false
    }
}

class Wind {
    @JvmField
    val speed = WindSpeed()
    @JvmField
    val direction = WindDirection()
    @JvmField
    val gustsSpeed = WindSpeed()
    var error: RsError? = null

    fun clear() {
        speed.clear()
        direction.clear()
        gustsSpeed.clear()
        error = null
    }

    fun readJson(json: JsonObject?) {
        clear()
        speed.readJson(JsonUtil.getObject(json, "speed"))
        direction.readJson(JsonUtil.getObject(json, "direction"))
        gustsSpeed.readJson(JsonUtil.getObject(json, "gusts"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        speed.writeJson(map, "speed")
        direction.writeJson(map, "direction")
        gustsSpeed.writeJson(map, "gusts")
    }

    fun setContent(other: Wind) {
        speed.setContent(other.speed)
        direction.setContent(other.direction)
        direction.variable = other.direction.variable
        gustsSpeed.setContent(other.gustsSpeed)
        error = other.error
    }

    override fun toString(): String = "speed=$speed, direction=$direction, gusts=$gustsSpeed"
}

/** A visibility distance in meters as the provider reported it. */
class Visibility {
    var distance = Float.NaN
}

/** Visibility in meters; shown only when mist makes it worth telling (below 2 km). */
class SmartVisibility {
    @JvmField
    val raw = Visibility()

    val distance: Float
        get() = raw.distance

    val isShown: Boolean
        get() = !raw.distance.isNaN() && raw.distance < DEFAULT_EXPLICIT_MIST_VISIBILITY_M

    fun clear() {
        raw.distance = Float.NaN
    }

    fun readJson(json: JsonObject?) {
        raw.distance = JsonUtil.getFloat(json, "value")
    }

    fun writeJson(map: MutableMap<String, JsonElement>, key: String) {
        if (raw.distance.isNaN()) return
        JsonUtil.putString(JsonUtil.createChildMap(map, key), "value", raw.distance.toString())
    }

    fun setContent(other: SmartVisibility) {
        raw.distance = other.raw.distance
    }

    companion object {
        const val DEFAULT_EXPLICIT_MIST_VISIBILITY_M = 2000f
    }
}

/** Mist in the air: "fog" or "haze"; null when clear. */
class Mist {
    var type: String? = null
}

/** The clouds: "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast". */
class Clouds {
    var value: String? = null

    fun readJson(json: JsonObject?) {
        value = JsonUtil.getString(json, "value")
    }
}

class Thunderstorm {
    private var value = false

    fun have(): Boolean = value

    fun setHave(v: Boolean) {
        value = v
    }

    fun readJson(json: JsonObject?) {
        value = JsonUtil.getBoolean(json, "value", false)
    }
}

/**
 * Precipitation: mode "no", "rain", "snow", "snowAndRain" or "hail"; intensity "light", "regular",
 * "heavy" or "unknown"; probability as a fraction.
 */
class Precipitation {
    var mode: String? = null
    var intensity: String? = null
    @JvmField
    var probability = Float.NaN
    var error: RsError? = null

    fun have(): Boolean = mode != null

    fun isPrecipitation(): Boolean = mode != null && mode != MODE_NO

    val isRain: Boolean
        get() = mode == MODE_RAIN

    val isSnow: Boolean
        get() = mode == MODE_SNOW

    val isSnowAndRain: Boolean
        get() = mode == MODE_SNOW_AND_RAIN

    val isHail: Boolean
        get() = mode == MODE_HAIL

    /** Rain density for the intensity, from PrecipitationStyles. */
    fun resolveDensity(): Float {
        val key = intensity ?: "regular"
        return yo.lib.mp.model.weather.PrecipitationStyles.RAIN[key]?.density
            ?: yo.lib.mp.model.weather.PrecipitationStyles.RAIN.getValue("regular").density
    }

    fun clear() {
        mode = null
        intensity = null
        probability = Float.NaN
        error = null
    }

    fun readJson(json: JsonObject?) {
        clear()
        if (json == null) return
        mode = JsonUtil.getString(json, "mode")
        intensity = JsonUtil.getString(json, "intensity")
        probability = JsonUtil.getFloat(json, "probability")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "mode", mode)
        JsonUtil.putString(map, "intensity", intensity)
        if (!probability.isNaN()) JsonUtil.putString(map, "probability", probability.toString())
    }

    fun setContent(other: Precipitation) {
        mode = other.mode
        intensity = other.intensity
        probability = other.probability
        error = other.error
    }

    override fun toString(): String = "mode=$mode, intensity=$intensity, probability=$probability"

    companion object {
        const val MODE_NO = "no"
        const val MODE_RAIN = "rain"
        const val MODE_SNOW = "snow"
        const val MODE_SNOW_AND_RAIN = "snowAndRain"
        const val MODE_HAIL = "hail"
    }
}

/** A provider's own words for the sky, e.g. "Light rain". */
class Description {
    var value: String? = null

    fun isProvided(): Boolean = value != null
}

class Sky {
    @JvmField
    val clouds = Clouds()
    /** The clouds of the weather moment the current one is blending into. */
    @JvmField
    val cloudsNext = Clouds()
    @JvmField
    val precipitation = Precipitation()
    @JvmField
    val thunderstorm = Thunderstorm()
    @JvmField
    val description = Description()
    @JvmField
    val mist = Mist()

    /** 0 before, 1 after a change towards overcast; set while weather moments blend. */
    var overcastTransitionPhase = Float.NaN

    /** How far the clouds have blended into cloudsNext, 0 to 1; 0 while no blend runs. */
    var cloudsTransitionPhase = 0f

    fun clear() {
        clouds.value = null
        cloudsNext.value = null
        precipitation.clear()
        thunderstorm.setHave(false)
        description.value = null
        mist.type = null
        overcastTransitionPhase = Float.NaN
        cloudsTransitionPhase = 0f
    }

    fun readJson(json: JsonObject?) {
        clear()
        if (json == null) return
        clouds.readJson(JsonUtil.getObject(json, "clouds"))
        precipitation.readJson(JsonUtil.getObject(json, "precipitation"))
        thunderstorm.readJson(JsonUtil.getObject(json, "thunderstorm"))
        description.value = JsonUtil.getString(JsonUtil.getObject(json, "description"), "value")
        mist.type = JsonUtil.getString(JsonUtil.getObject(json, "mist"), "value")
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        clouds.value?.let { JsonUtil.putString(JsonUtil.createChildMap(map, "clouds"), "value", it) }
        precipitation.writeJson(JsonUtil.createChildMap(map, "precipitation"))
        JsonUtil.putString(JsonUtil.createChildMap(map, "thunderstorm"), "value", thunderstorm.have().toString())
        description.value?.let { JsonUtil.putString(JsonUtil.createChildMap(map, "description"), "value", it) }
        mist.type?.let { JsonUtil.putString(JsonUtil.createChildMap(map, "mist"), "value", it) }
    }

    fun setContent(other: Sky) {
        clouds.value = other.clouds.value
        cloudsNext.value = other.cloudsNext.value
        precipitation.setContent(other.precipitation)
        thunderstorm.setHave(other.thunderstorm.have())
        description.value = other.description.value
        mist.type = other.mist.type
        overcastTransitionPhase = other.overcastTransitionPhase
        cloudsTransitionPhase = other.cloudsTransitionPhase
    }

    override fun toString(): String = "clouds=${clouds.value}, precipitation: $precipitation, thunderstorm=${thunderstorm.have()}"
}

class WaterWeather {
    @JvmField
    val swimmingTemperature = Temperature()
}
