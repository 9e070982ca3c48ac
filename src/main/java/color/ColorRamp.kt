package color

import math.interpolation.Interpolator2
import math.interpolation.SamplePoint

/**
 * A colour gradient over sample points (position, 0xRRGGBB): get(x) blends the two colours around
 * x and holds the end colours beyond the ends.
 */
open class ColorRamp(points: Array<SamplePoint>) : Interpolator2(points) {

    fun get(x: Float): Any = interpolate(x)

    override fun mix(f: Float, y1: Any, y2: Any): Any = ColorPicker.mix(y1 as Int, f, y2 as Int)
}
