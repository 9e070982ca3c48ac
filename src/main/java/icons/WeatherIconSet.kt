package icons

/**
 * The weather icon drawables seen as a set: an icon's resource id is the base plus its code
 * (the same run as [WeatherIconBinder]).
 */
object WeatherIconSet {
    @JvmStatic
    fun getIconBase(): Int = WeatherIconBinder.getBaseIconId()
}
