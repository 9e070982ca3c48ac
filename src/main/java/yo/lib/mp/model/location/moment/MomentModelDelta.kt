package yo.lib.mp.model.location.moment

import yo.lib.mp.model.location.LocationDelta

/**
 * What changed in a [MomentModel] since its last apply(); [all] means everything.
 */
class MomentModelDelta {
    @JvmField
    var all = false

    /**
     * The sun and the moon moved.
     */
    @JvmField
    var astro = false

    /**
     * The moment's time or time zone changed, or it went live or fixed.
     */
    @JvmField
    var moment = false

    @JvmField
    var weather = false

    /**
     * Another local day: its date, season, sunrise and sunset.
     */
    @JvmField
    var day = false

    /**
     * The location's own delta when the location changed, else null.
     */
    @JvmField
    var location: LocationDelta? = null

    override fun toString(): String =
        "all=$all, astro=$astro, moment=$moment, weather=$weather, day=$day, location=$location"
}
