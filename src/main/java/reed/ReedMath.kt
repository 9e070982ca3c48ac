package reed

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

object ReedMath {
    /**
     * Most a reed bends either way, in degrees.
     */
    const val MAX_BEND = 30f

    /**
     * The bend of a reed in radians for [windSpeed] in m/s (signed: positive to the right),
     * [degreesPerMs] degrees for each m/s, at most [MAX_BEND] degrees.
     */
    @JvmStatic
    fun computeBend(windSpeed: Float, degreesPerMs: Float): Float {
        val degrees = max(-MAX_BEND, min(MAX_BEND, windSpeed * degreesPerMs))
        return (degrees * PI / 180.0).toFloat()
    }
}
