/*
 * Change flags for a Location, each false until set, plus a weather delta that stays null until
 * assigned. toString prints all five.
 */
package yo.lib.mp.model.location

import yo.lib.mp.model.location.weather.LocationWeatherDelta

/** What changed in a Location since its last apply(). */
class LocationDelta {
    @JvmField
    var all = false
    @JvmField
    var home = false
    @JvmField
    var switched = false
    @JvmField
    var info = false
    @JvmField
    var weather: LocationWeatherDelta? = null

    override fun toString(): String =
        "all=$all, home=$home, switched=$switched, info=$info, weather=$weather"
}
