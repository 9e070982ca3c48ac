package math.interpolation

/**
 * Linear interpolation for xy points
 * Tiny, but may be effective helper in simple case
 *
 */
open class LinearInterpolator2(input: Array<SamplePoint>) : Interpolator2(input) {
    override fun mix(f: Float, y1: Any, y2: Any): Any {
        // Assumes both y values are Float; e.g. 10, 20, f=0.25 gives 12.5.
        return (y1 as Float) + ((y2 as Float) - (y1 as Float)) * f
    }
}
