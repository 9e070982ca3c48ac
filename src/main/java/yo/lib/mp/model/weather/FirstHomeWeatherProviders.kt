/*
 * Holds the current and forecast provider ids chosen for one first-home id, loaded from and saved
 * to JSON. buildFromJson creates and fills an instance, setProvider records changes and tells the
 * host WeatherManager to invalidate, and writeJson writes the same keys back.
 */
package yo.lib.mp.model.weather

import app.diagnostics.CrashReporter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class FirstHomeWeatherProviders(host: WeatherManager, firstHomeId: String?) {
	private val myHost: WeatherManager
	val firstHomeId: String?
	private val myProviders = HashMap<String, String?>()

	init {
		// Rejects a null id, so firstHomeId is never null after construction despite its type.
		if (firstHomeId == null) throw IllegalStateException("firstHomeId is null")
		myHost = host
		this.firstHomeId = firstHomeId
	}

	private fun readJson(value: JsonObject) {
		myProviders["current"] = JsonUtil.getString(value, "currentProviderId")
		myProviders["forecast"] = JsonUtil.getString(value, "forecastProviderId")
	}

	fun getProvider(requestId: String): String? {
		val requests = WeatherRequest.WEATHER_REQUESTS
		// Any requestId outside WeatherRequest.WEATHER_REQUESTS throws; a valid id with no stored
		// value returns null.
		if (!requests.contains(requestId)) {
			throw IllegalStateException("Unexpected requestId=$requestId")

		}
		return myProviders[requestId]
	}

	fun setProvider(requestId: String, providerId: String?) {
		val requests = WeatherRequest.WEATHER_REQUESTS
		if (!requests.contains(requestId)) {
			throw IllegalStateException("Unexpected requestId=$requestId")

		}
		// Unchanged values return early, so the host is invalidated only on a real change.
		if (getProvider(requestId) == providerId) {
			return
		}
		myProviders[requestId] = providerId
		invalidate()
	}

	fun writeJson(json: MutableMap<String, JsonElement>) {
		if (firstHomeId == null) throw IllegalStateException("myFirstHomeId is null")
		JsonUtil.putString(json, "firstHomeId", firstHomeId)
		JsonUtil.putString(json, "currentProviderId", myProviders["current"])
		JsonUtil.putString(json, "forecastProviderId", myProviders["forecast"])
	}

	private fun invalidate() {
		myHost.invalidate()
	}

	companion object {
		/**
         * Create populated instance using JSON value.
         */
		@JvmStatic
		fun buildFromJson(host: WeatherManager, value: JsonObject?): FirstHomeWeatherProviders? {
			// Null JSON returns null quietly; a missing firstHomeId is reported to CrashReporter
			// with the JSON text and also returns null.
			if (value == null) return null
			val firstHomeId: String? = JsonUtil.getString(value, "firstHomeId")
			if (firstHomeId == null) {
				CrashReporter.setStringKey("json", JsonUtil.toText(value))
				CrashReporter.recordException(IllegalStateException("firstHomeId missing"))
				return null
			}
			val result: FirstHomeWeatherProviders = FirstHomeWeatherProviders(host, firstHomeId)
			result.readJson(value)
			return result
		}
	}
}
