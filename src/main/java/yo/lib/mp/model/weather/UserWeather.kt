/*
 * Holds the weather the user reported, with the time it was observed and how long it counts.
 * setContent or selectWeatherId change it, and apply flags it for saving and pushes a change
 * through WeatherManager. toJson and readJson store it under a "weather" node. The savePending
 * flag tracks whether the in-memory state differs from what was stored: readJson clears it, and
 * the setters that change the report set it. Provider weather maps to a user id through
 * idForWeather, where the first matching rule wins.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * The weather the user reported ("it is raining here"): one of the ID_WEATHER_* ids, when it was
 * observed and how long it stands (15 minutes unless told otherwise).
 */
class UserWeather {
    /**
     * Null means there is no report, and isExpired then always holds.
     */
    var weatherId: String? = null
        private set
    var gmtObserved = 0L
        private set
    var expirationAgeMs = EXPIRATION_AGE_DEFAULT
    /**
     * Set to true by clear, setContent(MomentWeather) and apply, cleared by readJson, and also
     * settable through setSavePending.
     */
    private var savePending = false

    fun isSavePending(): Boolean = savePending

    fun setSavePending(value: Boolean) {
        savePending = value
    }

    /**
     * Example: a report observed at 1,000,000 ms with the default age of 900,000 ms counts until
     * 1,900,000 and is expired from 1,900,001 on.
     */
    val isExpired: Boolean
        get() = weatherId == null || System.currentTimeMillis() > gmtObserved + expirationAgeMs

    fun clear() {
        weatherId = null
        gmtObserved = 0L
        expirationAgeMs = EXPIRATION_AGE_DEFAULT
        // Marked pending so that removing the report is saved too.
        savePending = true
    }

    /** Takes the user's weather from a moment the user described; null clears it. */
    fun setContent(weather: MomentWeather?) {
        if (weather == null) {
            clear()
            return
        }
        // An id the moment already carries wins; otherwise one is derived from its sky.
        weatherId = weather.weatherId ?: idForWeather(weather)
        gmtObserved = System.currentTimeMillis()
        expirationAgeMs = EXPIRATION_AGE_DEFAULT
        savePending = true
    }

    /** Copies another user weather (the report dialog keeps its own copy). */
    fun setContent(weather: UserWeather) {
        // Unlike the other setters, this one leaves savePending as it is.
        weatherId = weather.weatherId
        gmtObserved = weather.gmtObserved
        expirationAgeMs = weather.expirationAgeMs
    }

    /** The user reports this weather now. */
    fun selectWeatherId(id: String) {
        weatherId = id
        // Restarts the age from now but keeps expirationAgeMs and savePending as they are; apply
        // does the saving.
        gmtObserved = System.currentTimeMillis()
    }

    /** Saves the change with the weather cache and tells the weather manager's listeners. */
    fun apply() {
        // The order matters: the cache is told first, then invalidate marks the manager, because
        // apply dispatches onChange only on a marked manager.
        savePending = true
        WeatherManager.getCache().userWeatherPending()
        WeatherManager.invalidate()
        WeatherManager.apply()
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, KEY_WEATHER_ID, weatherId)
        JsonUtil.putLong(map, KEY_GMT_OBSERVED, gmtObserved)
        JsonUtil.putLong(map, KEY_EXPIRATION_AGE_MS, expirationAgeMs)
        // The fields sit inside a "weather" child, which is the node readJson looks up.
        return JsonObject(mapOf(KEY_WEATHER to JsonObject(map)))
    }

    fun readJson(json: JsonObject?) {
        // A missing node or missing keys fall back to no report, time 0 and the default age;
        // savePending becomes false because memory now matches storage.
        val node = JsonUtil.getObject(json, KEY_WEATHER)
        weatherId = JsonUtil.getString(node, KEY_WEATHER_ID)
        gmtObserved = JsonUtil.getLong(node, KEY_GMT_OBSERVED, 0L)
        expirationAgeMs = JsonUtil.getLong(node, KEY_EXPIRATION_AGE_MS, EXPIRATION_AGE_DEFAULT)
        savePending = false
    }

    companion object {
        const val ID_WEATHER_CLEAR = UserWeatherKt.ID_WEATHER_CLEAR
        const val ID_WEATHER_OVERCAST = UserWeatherKt.ID_WEATHER_OVERCAST
        const val ID_WEATHER_PARTLY_CLOUDY = UserWeatherKt.ID_WEATHER_PARTLY_CLOUDY
        const val ID_WEATHER_RAIN = UserWeatherKt.ID_WEATHER_RAIN
        const val ID_WEATHER_SNOW = UserWeatherKt.ID_WEATHER_SNOW
        const val ID_WEATHER_SNOW_AND_RAIN = UserWeatherKt.ID_WEATHER_SNOW_AND_RAIN
        const val ID_WEATHER_THUNDERSTORM = UserWeatherKt.ID_WEATHER_THUNDERSTORM
        private const val EXPIRATION_AGE_DEFAULT = 900000L
        private const val KEY_EXPIRATION_AGE_MS = "expirationAgeMs"
        private const val KEY_GMT_OBSERVED = "gmtObserved"
        private const val KEY_WEATHER = "weather"
        private const val KEY_WEATHER_ID = "weatherId"

        private val DESCRIPTIONS = mapOf(
            ID_WEATHER_RAIN to "Rain", ID_WEATHER_SNOW to "Snow", ID_WEATHER_SNOW_AND_RAIN to "Sleet",
            ID_WEATHER_OVERCAST to "Overcast", ID_WEATHER_PARTLY_CLOUDY to "Partly Cloudy",
            ID_WEATHER_CLEAR to "Clear", ID_WEATHER_THUNDERSTORM to "Thunderstorm",
        )

        /**
         * Returns null for an id outside the seven known ones.
         */
        @JvmStatic
        fun getDescriptionForId(id: String): String? = DESCRIPTIONS[id]

        /** The user's id for a provider's weather. */
        @JvmStatic
        fun idForWeather(weather: MomentWeather): String {
            val sky = weather.sky
            val p = sky.precipitation
            // The first match wins, so a thunderstorm with rain gives THUNDERSTORM, and sleet is
            // caught before the snow test.
            return when {
                sky.thunderstorm.have() -> ID_WEATHER_THUNDERSTORM
                p.isSnowAndRain -> ID_WEATHER_SNOW_AND_RAIN
                p.isSnow -> ID_WEATHER_SNOW
                p.isPrecipitation() -> ID_WEATHER_RAIN
                // Without precipitation the cloud value decides; any value other than the four
                // named here, including none, gives CLEAR.
                sky.clouds.value == "overcast" || sky.clouds.value == "mostlyCloudy" -> ID_WEATHER_OVERCAST
                sky.clouds.value == "partlyCloudy" || sky.clouds.value == "fair" -> ID_WEATHER_PARTLY_CLOUDY
                else -> ID_WEATHER_CLEAR
            }
        }

        /**
         * True when the given id equals the id the weather maps to, e.g. RAIN for rain without a
         * thunderstorm.
         */
        @JvmStatic
        fun isIdMatchingWeather(id: String, weather: MomentWeather): Boolean = idForWeather(weather) == id
    }
}
