package util

object MathUtil {
    /**
     * Maps [value] linearly from the range [fromStart]..[fromEnd] onto [toStart]..[toEnd]; values
     * outside the first range land outside the second.
     */
    @JvmStatic
    fun map(value: Float, fromStart: Float, fromEnd: Float, toStart: Float, toEnd: Float): Float =
        toStart + (value - fromStart) / (fromEnd - fromStart) * (toEnd - toStart)
}
