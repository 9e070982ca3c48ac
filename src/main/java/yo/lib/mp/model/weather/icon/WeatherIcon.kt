package yo.lib.mp.model.weather.icon

/**
 * The weather icons, by their index in the icon atlas; the precipitation ones go in rows of light,
 * regular and heavy. The two cloud overlays are drawn behind precipitation and thunderstorm icons.
 */
object WeatherIcon {
    const val CLEAR = 0
    const val CLEAR_NIGHT = 1
    const val FAIR = 2
    const val FAIR_NIGHT = 3
    const val PARTLY_CLOUDY = 4
    const val PARTLY_CLOUDY_NIGHT = 5
    const val MOSTLY_CLOUDY = 6
    const val MOSTLY_CLOUDY_NIGHT = 7
    const val OVERCAST = 8
    const val FOG = 9
    const val THICK_MIST = 10
    const val THUNDERSTORM = 11
    const val LIGHT_RAIN = 12
    const val RAIN = 13
    const val HEAVY_RAIN = 14
    const val LIGHT_SNOW = 15
    const val SNOW = 16
    const val HEAVY_SNOW = 17
    const val SNOW_AND_RAIN = 18
    const val PRECIPITATION_CLOUD = 19
    const val THUNDERSTORM_CLOUD = 20
    const val UNSUPPORTED = 21

    private val INTENSITIES = arrayOf("light", "regular", "heavy")

    @JvmStatic
    fun isPrecipitation(index: Int): Boolean = index == THUNDERSTORM || index in LIGHT_RAIN..SNOW_AND_RAIN

    /** How strongly a precipitation icon shows: faint for a low chance, full when certain or unknown. */
    @JvmStatic
    fun computePrecipitationChanceAlpha(probability: Float): Float {
        if (probability.isNaN()) return 1f
        return 0.4f + 0.6f * probability.coerceIn(0f, 1f)
    }

    /** The rain or snow icon of the same kind in the given intensity; other icons stay. */
    @JvmStatic
    fun pickFrameIndexForIntensity(index: Int, intensity: String): Int {
        val row = when (index) {
            in LIGHT_RAIN..HEAVY_RAIN -> LIGHT_RAIN
            in LIGHT_SNOW..HEAVY_SNOW -> LIGHT_SNOW
            else -> return index
        }
        val i = INTENSITIES.indexOf(intensity)
        return row + if (i == -1) 1 else i
    }

    @JvmStatic
    fun findPrecipitationIntensity(index: Int): String = when (index) {
        LIGHT_RAIN, LIGHT_SNOW -> "light"
        HEAVY_RAIN, HEAVY_SNOW -> "heavy"
        else -> "regular"
    }
}
