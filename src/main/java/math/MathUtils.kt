/*
 * Wraps kotlin.math max and min for Float and Int. The power-of-two test clears the lowest set
 * bit, so 8 and 7 give 0.
 */
package math

/**
 * Small numeric helpers.
 */
object MathUtils {

    @JvmStatic
    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)

    @JvmStatic
    fun min(a: Float, b: Float): Float = kotlin.math.min(a, b)

    @JvmStatic
    fun maxInt(a: Int, b: Int): Int = kotlin.math.max(a, b)

    /**
     * True for 1, 2, 4, 8, ...; false for 0.
     */
    @JvmStatic
    fun isPowerOfTwo(value: UInt): Boolean = value != 0u && (value and (value - 1u)) == 0u
}
