package observable

import kotlin.math.max
import kotlin.math.min

/**
 * The colours of a landscape's light, read by the sun's elevation.
 */
class ColorGradients {
    private val lightGradient = LightGradient()

    /**
     * The colour of the light on the ground by the sun's elevation.
     */
    fun lightGradient(): LightGradient = lightGradient

    class LightGradient {
        /**
         * The light's colour (0xRRGGBB) at the sun's [elevation] in degrees: the night's blue
         * below [LandscapeContext.NIGHT_ELEVATION], white from [LandscapeContext.DAY_ELEVATION] up.
         */
        fun colorIndexFor(elevation: Float): Int {
            val k = LandscapeContext.daylightAt(elevation)
            var color = 0
            for (i in 0..2) {
                val night = NIGHT[i]
                val v = max(0f, min(1f, night + (1f - night) * k))
                color = (color shl 8) or (v * 255f + 0.5f).toInt()
            }
            return color
        }

        private companion object {
            val NIGHT = floatArrayOf(0.22f, 0.26f, 0.4f)
        }
    }
}
