/*
 * Reduces the palette ramp to one sample point per x value, using the colour of the last control
 * point in that x value's gradient.
 */
package app.theme

import gradient.GradientControlPoint
import math.interpolation.SamplePoint

object SkyMistGradients {
    private val data = SkyPaletteRamp()

    fun createStops(): Array<SamplePoint> {
        val xVector = data.xVector
        val yVector = data.yVector
        val size = xVector.size
        val out = ArrayList<SamplePoint>()
        for (i in 0 until size) {
            val ratio = xVector[i]
            @Suppress("UNCHECKED_CAST")
            val points = yVector[i] as ArrayList<GradientControlPoint>
            // An empty gradient list here throws an index exception.
            val bestPoint = points[points.size - 1]
            val color = bestPoint.color
            out.add(SamplePoint(ratio, color))
        }
        return out.toTypedArray()
    }
}
