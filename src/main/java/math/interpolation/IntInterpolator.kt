package math.interpolation

/**
 * Linear interpolation for xy points
 * Tiny, but may be useful in simple case
 */
class IntInterpolator(input: Array<SamplePoint>) : Interpolator2(input) {
    override fun mix(f: Float, y1: Any, y2: Any): Any {
        // Truncates toward zero: 1, 2, f=0.9 gives 1.9, returned as 1.
        return (y1 as Int + ((y2 as Int) - (y1 as Int)) * f).toInt()
    }
}
