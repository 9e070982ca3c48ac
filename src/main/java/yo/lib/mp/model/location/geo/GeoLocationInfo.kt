/*
 * Holds the device's last found place and the settings tied to it, collects changes of the
 * location id, the landscape and the coordinates in one pending delta, and announces them as a
 * single "change" event when apply() runs. readJson() restores the state without leaving anything
 * to announce, and writeJson() stores it in a flat map that readJson() reads back.
 */
package yo.lib.mp.model.location.geo

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

/**
 * The last place the device was found at: its coordinates, the location id they resolved to, when
 * that city was first and last seen, and the landscape the user picked for geo-location.
 */
class GeoLocationInfo {
    val onChange = Signal<Event>()
    private var delta: GeoLocationInfoDelta? = null

    var locationId: String? = null
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var landscape: String? = null
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    /**
     * seasonId, altitude, accuracy and the timestamps have plain setters, so changing them raises
     * no change event on the next apply().
     */
    var seasonId: String? = null
    var latitude = Double.NaN
        private set
    var longitude = Double.NaN
        private set
    var altitude = Double.NaN
    var accuracy = Float.NaN
    var firstCityIdTimestamp = 0L
    var lastCityIdTimestamp = 0L

    fun setCoordinates(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
        invalidate()
    }

    private fun invalidate() {
        // Every tracked change sets the same all flag on one shared delta, so any number of
        // changes before apply() lead to a single dispatch.
        if (delta == null) delta = GeoLocationInfoDelta()
        delta!!.all = true
    }

    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.dispatch(DeltaEvent("change", d))
    }

    /**
     * Weather providers chosen for the geo location by older versions, by request id ("current",
     * "forecast"); ProviderIdMigrationTask moves them to the weather manager.
     */
    private val providerIds = HashMap<String, String>()

    fun getProviderId(requestId: String): String? = providerIds[requestId]

    fun setProviderId(requestId: String, providerId: String?) {
        if (providerId == null) providerIds.remove(requestId) else providerIds[requestId] = providerId
    }

    fun readJson(json: JsonObject?) {
        locationId = JsonUtil.getString(json, "locationId")
        landscape = JsonUtil.getString(json, "landscape")
        seasonId = JsonUtil.getString(json, "seasonId")
        latitude = JsonUtil.getDouble(json, "latitude")
        longitude = JsonUtil.getDouble(json, "longitude")
        altitude = JsonUtil.getDouble(json, "altitude")
        accuracy = JsonUtil.getFloat(json, "accuracy")
        firstCityIdTimestamp = JsonUtil.getLong(json, "firstCityIdTimestamp", 0L)
        lastCityIdTimestamp = JsonUtil.getLong(json, "lastCityIdTimestamp", 0L)
        // Only the two flat keys are restored, so provider ids kept under other request ids do not
        // survive a write and a read.
        providerIds.clear()
        JsonUtil.getString(json, "currentProviderId")?.let { providerIds["current"] = it }
        JsonUtil.getString(json, "forecastProviderId")?.let { providerIds["forecast"] = it }
        // Drops the delta that the locationId and landscape setters just created, so loading
        // stored state is not announced as a change.
        delta = null
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "locationId", locationId)
        JsonUtil.putString(map, "landscape", landscape)
        JsonUtil.putString(map, "seasonId", seasonId)
        // NaN values are left out rather than written, and numbers go out as strings.
        if (!latitude.isNaN()) JsonUtil.putString(map, "latitude", latitude.toString())
        if (!longitude.isNaN()) JsonUtil.putString(map, "longitude", longitude.toString())
        if (!altitude.isNaN()) JsonUtil.putString(map, "altitude", altitude.toString())
        if (!accuracy.isNaN()) JsonUtil.putString(map, "accuracy", accuracy.toString())
        JsonUtil.putLong(map, "firstCityIdTimestamp", firstCityIdTimestamp)
        JsonUtil.putLong(map, "lastCityIdTimestamp", lastCityIdTimestamp)
        JsonUtil.putString(map, "currentProviderId", providerIds["current"])
        JsonUtil.putString(map, "forecastProviderId", providerIds["forecast"])
    }
}
