/*
 * Persists the user's weather settings as the "userWeather" options node. doReadJson loads them
 * from JSON and doWriteJson writes them back. Each assignment to keepWeatherMs or reportCount goes
 * through invalidateOnChange, and the report-button setter calls invalidate. The report-button
 * flag carries a separate set marker, so an absent key stays absent on write.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

object UserWeatherOptions: OptionsNode("userWeather") {
    /**
     * 900000 ms is 15 minutes; it is both the initial value and the fallback when the key is
     * missing.
     */
    private const val KEEP_WEATHER_MS = 900000L

	private var isReportButtonVisibleValue = false
	private var isReportButtonVisibleSet = false

    var keepWeatherMs: Long by Delegates.observable(KEEP_WEATHER_MS) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue)}
    var reportCount: Long by Delegates.observable(0L) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }

	override fun doReadJson(obj: JsonObject?) {
		isReportButtonVisibleValue = JsonUtil.getBoolean(obj, "showReportButton", false)
		isReportButtonVisibleSet = obj != null  && obj.containsKey("showReportButton")
        keepWeatherMs = JsonUtil.getLong(obj, "keepWeatherMs", KEEP_WEATHER_MS)
        reportCount = JsonUtil.getLong(obj, "reportCount", 0L)
	}

	override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
		if (isReportButtonVisibleSet) {
			JsonUtil.setBoolean(parent, "showReportButton", isReportButtonVisibleValue)
		}
        JsonUtil.setLong(parent, "keepWeatherMs", keepWeatherMs)
        JsonUtil.setLong(parent, "reportCount", reportCount)
	}

	fun isReportButtonVisibleForUi(): Boolean {
		if (isReportButtonVisibleSet) {
			return isReportButtonVisible
		}
		// Without an explicit value the button is shown, so a missing key means visible.
		return true
	}

	var isReportButtonVisible: Boolean
		get() = isReportButtonVisibleValue
		set(value) {
			// Only an already-set, unchanged value is ignored; the first explicit assignment
			// always marks the flag set and invalidates, even for false.
			if (isReportButtonVisibleSet && isReportButtonVisible == value) return
			isReportButtonVisibleSet = true
			isReportButtonVisibleValue = value
			invalidate()
		}
}
