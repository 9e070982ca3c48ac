/*
 * Station list row holding its provider id, StationInfo, position, distance and loaded weather,
 * and deriving a paid-station flag and a distance label from them.
 */
package weather.settings

import app.locale.Localizer
import units.UnitSettings
import yo.lib.mp.model.location.StationInfo

class StationItem(
    id: String,
    name: String,
    val providerId: String,
    var stationInfo: StationInfo?
) : IdNameItem(ItemType.TYPE_STATION, id, name, null) {

    /**
     * Delegates to the inherited isSelected, so both names read and write one value.
     */
    var selected:Boolean by this::isSelected

    var description: String? = null
    var nearby: Boolean = false
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    var distance: Float = Float.NaN

    /** The station's last reported weather, once loaded. */
    var weatherInfo: WeatherInfo? = null

    /** An official station (not a personal weather station). */
    var official: Boolean = false

    /**
     * Evaluated once on first read: true only when the provider is "aeris" and the station is a
     * non-free PWS; a later change to stationInfo does not recompute it.
     */
    private val isPaidPwsLazy = lazy {
        val isAeris = "aeris" == providerId
        val pw = stationInfo
        isAeris && pw?.let { it.isPws && !it.isFree() } ?: false
    }
    val isPaidPws: Boolean get() = isPaidPwsLazy.value

    var distanceText = ""

    fun buildDistanceText(): String {
        // NaN marks an unknown distance and yields an empty label; otherwise the value is scaled
        // by 1000 before formatting, e.g. 2.5 is passed as 2500.
        return if (distance.isNaN()) {
            ""
        } else {
            val text = UnitSettings.format("distance", 1000 * distance, true)
            Localizer.get("Distance") + " - " + text
        }
    }

    override fun toString(): String {
        return super.toString() + ": " + id + "/" + providerId
    }

}
