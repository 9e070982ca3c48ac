package icons

import yo.app.R

/**
 * The weather icons are drawables weather_icons_large_00 to _23, numbered in one run, so an icon
 * index is an offset from the first one.
 */
object WeatherIconBinder {
    @JvmStatic
    fun getBaseIconId(): Int = R.drawable.weather_icons_large_00

    /** The same base id, under the name the station rows use. */
    @JvmStatic
    fun iconResBase(): Int = getBaseIconId()
}
