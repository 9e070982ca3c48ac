package observable

import yo.lib.mp.model.location.moment.MomentModelDelta

/**
 * What changed in a [LandscapeContext] since the last dispatch. [all] means that everything
 * must be refreshed, as after opening or resizing the landscape.
 */
class LandscapeContextDelta {
    @JvmField
    var all = false

    /**
     * The light changed: the sun or moon moved, or the clouds or the time of day changed.
     */
    @JvmField
    var light = false

    @JvmField
    var season = false

    @JvmField
    var weather = false

    @JvmField
    var wind = false

    @JvmField
    var sky = false

    @JvmField
    var size = false

    @JvmField
    var location = false

    @JvmField
    var time = false

    @JvmField
    var day = false

    /**
     * The moment model changed; [momentModelDelta] tells what.
     */
    @JvmField
    var model = false

    @JvmField
    var momentModelDelta: MomentModelDelta? = null

    val fullChange: Boolean
        get() = all
    val reset: Boolean
        get() = all
    val lightChanged: Boolean
        get() = light
    val lightChange: Boolean
        get() = light
    /** The colours changed: the light did. */
    val color: Boolean
        get() = light
    val seasonChanged: Boolean
        get() = season
    val sizeChanged: Boolean
        get() = size
    val locationChanged: Boolean
        get() = location
    val skyChanged: Boolean
        get() = sky

    /**
     * The sky's colours changed: the same flag as [skyChanged].
     */
    val colorChanged: Boolean
        get() = sky
    val timeChanged: Boolean
        get() = time
    val dayChanged: Boolean
        get() = day
    val momentDelta: MomentModelDelta?
        get() = momentModelDelta

    override fun toString(): String {
        return "LandscapeContextDelta(all=$all, light=$light, season=$season, weather=$weather, wind=$wind, " +
            "sky=$sky, size=$size, location=$location, time=$time, day=$day, model=$model)"
    }
}
