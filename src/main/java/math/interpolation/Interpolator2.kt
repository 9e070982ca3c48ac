package math.interpolation

/**
 * Linear interpolation for xy points
 * Tiny, but may be effective helper in simple case
 *
 */
abstract class Interpolator2(input: Array<SamplePoint>) {
    /**
     * Points are assumed sorted by ascending position; interpolate walks them in order and breaks
     * on an empty array.
     */
    lateinit var xVector: ArrayList<Float>; protected set
    lateinit var yVector: ArrayList<Any>; protected set
    /**
     * Cached segment start so nearby successive lookups take few steps; reset to the middle on
     * setPoints.
     */
    private var index = 0

    init {
        setPoints(input)
    }

    /**
     * Clamps outside the range: x before the first point gives the first y, x at or past the last
     * gives the last y.
     */
    fun interpolate(x: Float): Any {
        var i = index
        var floatValue = xVector[i]
        // step left while x lies before the current point
        while (x < floatValue) {
            if (i == 0) return yVector[i]
            i--
            index = i
            floatValue = xVector[i]
        }

        val size = xVector.size
        // step right until x lies before the current point
        while (x >= floatValue) {
            i++
            if (i == size) {
                return yVector[size - 1]
            }
            floatValue = xVector[i]
            // Remember the left point of the segment just reached, so the next call starts there.
            index = i - 1
        }

        val x0 = xVector[i - 1]
        val y0 = yVector[i - 1]
        val y1 = yVector[i]
        // Fraction within the segment, e.g. x0=2, x1=4, x=3 gives 0.5.
        return mix((x - x0) / (floatValue - x0), y0, y1)
    }

    fun setPoints(input: Array<SamplePoint>) {
        xVector = ArrayList()
        yVector = ArrayList()
        for (item in input) {
            xVector.add(item.position)
            yVector.add(item.y)
        }
        index = xVector.size / 2
    }

    /**
     * Mixes y1 and y2 by the fraction f; implemented in subclasses.
     */
    protected abstract fun mix(f: Float, y1: Any, y2: Any): Any
}
