package sky

import gradient.GradientControlPoint
import gradient.GradientUtils
import color.SunlightSample
import math.interpolation.Interpolator2
import math.interpolation.SamplePoint

/**
 * Sky gradients by the sun's elevation: each sample holds the gradient (a list of
 * [GradientControlPoint]) at one elevation, and the gradient between two samples is mixed stop
 * by stop.
 */
open class SkyRamp(input: Array<SamplePoint>) : Interpolator2(input) {
    private val sample = SunlightSample()

    /**
     * A new list of new stops, which the caller may change.
     */
    @Suppress("UNCHECKED_CAST")
    fun computePoints(elevation: Float): ArrayList<GradientControlPoint> {
        val points = interpolate(elevation) as List<GradientControlPoint>
        val result = ArrayList<GradientControlPoint>(points.size)
        for (point in points) {
            result.add(point.copy())
        }
        return result
    }

    /**
     * Both gradients are read at every stop position of either, so gradients with different
     * stops mix too.
     */
    @Suppress("UNCHECKED_CAST")
    override fun mix(f: Float, y1: Any, y2: Any): Any {
        val a = y1 as List<GradientControlPoint>
        val b = y2 as List<GradientControlPoint>
        val positions = (a.map { it.position } + b.map { it.position }).distinct().sorted()
        val result = ArrayList<GradientControlPoint>(positions.size)
        for (position in positions) {
            GradientUtils.interpolateAlpha(a, position, sample)
            val c1 = sample.color
            val a1 = sample.alpha
            GradientUtils.interpolateAlpha(b, position, sample)
            val color = GradientUtils.mix(c1, sample.color, f)
            result.add(GradientControlPoint(color, position, a1 + (sample.alpha - a1) * f))
        }
        return result
    }
}
