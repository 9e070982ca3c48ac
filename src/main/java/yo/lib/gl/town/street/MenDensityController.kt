/*
 * Maps the local real hour to a people-activity density by reading a fixed hour-to-density sample
 * table, unless a debug override is set.
 */
package yo.lib.gl.town.street

import math.interpolation.LinearInterpolator2
import math.interpolation.SamplePoint
import observable.LandscapeContext

/**
 * Controls the density of people activity during daily cycle
 */
class MenDensityController(val context: LandscapeContext) {
    /**
     * NaN means no override, and any other value is returned as is by findCurrentDensity.
     */
    var debugDensity = Float.NaN

    fun findCurrentDensity(): Float {
        if (!debugDensity.isNaN()) return debugDensity
        val hour = context.moment.getLocalRealHour()
        return ourDensityInterpolator.interpolate(hour) as Float
    }

    companion object {
        /**
         * Hour samples run from 0 to 23: density peaks at 1 over 8–9 and 18–19, sits at 7/12 from
         * 10 to 17, and is 1/12 at hour 0.
         */
        private val ourDensityInterpolator = LinearInterpolator2(arrayOf(
                SamplePoint(0f, 1 / 12.0f),
                SamplePoint(7f, 1 / 3.0f),
                SamplePoint(8f, 1f),
                SamplePoint(9f, 1f),
                SamplePoint(10f, 7 / 12.0f),
                SamplePoint(17f, 7 / 12.0f),
                SamplePoint(18f, 1f),
                SamplePoint(19f, 1f),
                SamplePoint(21f, 3 / 4.0f),
                SamplePoint(22f, 5 / 12.0f),
                SamplePoint(23f, 1 / 6.0f)
        ))
    }
}
