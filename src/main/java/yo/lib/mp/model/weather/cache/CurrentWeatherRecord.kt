/*
 * Cache record of a location's current weather, counted as loaded once its moment has data. It
 * stores the moment under a "weather" child and reads it back from the same key.
 */
package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.weather.MomentWeather

/** The current weather of a location: the server's "weather" node of a current request. */
class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String?) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    @JvmField
    val weather = MomentWeather()

    override val isWeatherLoaded: Boolean
        get() = weather.have

    /**
     * Takes the weather node itself, unlike readStoredWeatherJson, which takes its parent.
     */
    fun readWeatherJson(json: JsonObject?) {
        weather.readJson(json)
    }

    override fun writeWeatherJson(map: MutableMap<String, JsonElement>) {
        weather.writeJson(JsonUtil.createChildMap(map, "weather"))
    }

    override fun readStoredWeatherJson(json: JsonObject) {
        weather.readJson(JsonUtil.getObject(json, "weather"))
    }
}
