/*
 * Flags recording which parts of a location's weather changed within one batched change event.
 */
package yo.lib.mp.model.location.weather

class LocationWeatherDelta {
    @JvmField
    var all = false
    var current = false
    @JvmField
    var forecast = false

    override fun toString(): String {
        val string = "all=" + all + "\ncurrent=" + current +
                "\nforecast=" + forecast
        return string
    }

}
