package app.random

import app.common.FloatRange
import app.common.IntRange
import app.common.Log2
import random.RandomSource
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

object RandomUtil {

    /**
     * Returns a random index in [0, a.length )
     */
    @JvmStatic
    fun <T> randomIndex(a: Array<T>): Int {
        return floor(RandomSource.instance.nextFloat() * a.size).toInt()
    }


    @JvmStatic
    fun <T> randomElement(a: Array<T>): T {
        return a[randomIndex(a)]
    }

    /**
     * returns gaussian distribution, with mean 0.5 and standard deviation 1/6,
     * limited to [0, 1)
     * Algorithm: Marsaglia polar method
     */
    @JvmStatic
    fun nextGaussian(): Float {
        var t: Float
        var x: Float
        var y: Float
        while (true) {
            x = 2.0f * RandomSource.instance.nextFloat() - 1f
            y = 2.0f * RandomSource.instance.nextFloat() - 1f
            t = x * x + y * y
            // t must be in (0, 1]. Zero would make ln(t) / t undefined.
            if (t != 0f && !(t > 1f))
                break
        }
        // Marsaglia polar transform gives a standard normal value. Dividing by 6 and adding 0.5
        // gives mean 0.5 and standard deviation 1/6.
        t = x * sqrt(-2f * ln(t) / t) / 6f + 0.5f
        if (t >= 0 && t < 1) {
            return t
        } else {
            // Out-of-range values are redrawn rather than clamped, so the result always lies in
            // [0, 1).
            return nextGaussian()
        }
    }


    /**
     * Returns a random index in [0, a.length )
     */
    private fun randomIndex(a: IntArray): Int {
        return floor(RandomSource.instance.nextFloat() * a.size).toInt()
    }

    @JvmStatic
    fun randomElement(a: IntArray): Int {
        return a[randomIndex(a)]
    }

    /**
     * Returns a random index in [0, a.length )
     */
    @JvmStatic
    fun <T> randomIndex(a: List<T>): Int {
        return floor(RandomSource.instance.nextFloat() * a.size).toInt()
    }

    @JvmStatic
    fun <T> randomElement(a: List<T>): T {
        return a[randomIndex(a)]
    }

    /**
     * Returns a random index in [0, a.size ), based on weights. Note, weights need not be normalized.
     */
    @JvmStatic
    fun weightedIndex(a: FloatArray, sum: Float = Float.NaN): Int {
        var sum1 = sum
        if (sum1.isNaN()) {
            sum1 = 0.0f
            for (w in a) {
                sum1 += w
            }
        }
        // Example: weights [1, 3] with sum 4 and r = 2.0. Subtracting 1 leaves 1, subtracting 3
        // leaves -2, so index 1 is returned.
        var r = RandomSource.instance.nextFloat()
        r *= sum1

        for (index in a.indices) {
            r -= a[index]
            if (r <= 0) {
                return index
            }
        }
        // may happen, if r > sum
        return a.size - 1
    }

    /**
     * Returns a random value in the interval [range.start, range.end)
     * Passing float param then uses seed to generate value.
     */
    @JvmStatic
    fun randomInRange(range: FloatRange, value: Float = Float.NaN): Float {
        val v = if (value.isNaN()) RandomSource.instance.nextFloat() else value
        return range.start + v * (range.end - range.start)
    }

    /**
     * Returns a random value in the interval [from, to)
     * Passing float param then uses seed to generate value.
     */
    @JvmStatic
    fun interpolate(from: Float, to: Float, value: Float = Float.NaN): Float {
        val v = if (value.isNaN()) RandomSource.instance.nextFloat() else value
        return from + v * (to - from)
    }

    /**
     * Returns a random int value using interval [min, max]
     * Passing float param then uses seed to generate value.
     */
    @JvmStatic
    fun randomInt(from: Int, to: Int, value: Float = Float.NaN): Int {
        // Adding 1 to to makes max inclusive. Example: randomInt(1, 3) interpolates over [1, 4)
        // and floors to 1, 2 or 3.
        return floor(interpolate(from.toFloat(), to + 1.0f, value)).toInt()
    }

    /**
     * Returns a random int value using interval [min, max]
     */
    @JvmStatic
    fun randomInt(range: IntRange): Int {
        return randomLong(range.start.toLong(), range.end.toLong()).toInt()
    }

    /**
     * Returns a random long value using interval [min, max]
     * Passing float param then uses seed to generate value.
     */
    fun randomLong(from: Long, to: Long, value: Float = Float.NaN): Long {
        // Same inclusive-end trick as randomInt, but yields a Long.
        return floor(interpolate(from.toFloat(), to + 1.0f, value)).toLong()
    }

    /**
     * Returns a random long value using interval [min, max]
     */
    @JvmStatic
    fun randomLong(range: FloatRange): Long {
        return randomLong(range.start.toLong(), range.end.toLong())
    }

    /**
     * Returns a random float value using interval [min, max)
     */
    fun randomBetween(from: Float, to: Float): Float {
        return interpolate(from, to, Float.NaN)
    }

    /**
     * Returns a random value power distribution
     * @param range range
     * @param power power
     */
    @JvmStatic
    fun randomPower(range: FloatRange, power: Float): Float {
        // Inverse transform for a density proportional to x^power on the range. power must not be
        // -1, since 1 / (power + 1) divides by it.
        val y0 = range.start.toDouble().pow((power + 1).toDouble()).toFloat()
        val y1 = range.end.toDouble().pow((power + 1).toDouble()).toFloat()
        val y = y0 + (y1 - y0) * RandomSource.instance.nextFloat()
        return y.toDouble().pow((1 / (power + 1)).toDouble()).toFloat()
    }

    /**
     * Runs the code of a randomly chosen weighted entry and returns its result.
     */
    @JvmStatic
    fun weightedChoice(inputs: List<WeightedCode>, sum: Float = Float.NaN): Any? {
        var sum2 = sum
        if (sum2.isNaN()) {
            sum2 = 0.0f
            for (index in inputs.indices) {
                sum2 += inputs[index].weight
            }
        }
        var r = RandomSource.instance.nextFloat()
        r *= sum2
        var s = ""
        for ((counter, a) in inputs.withIndex()) {
            r -= a.weight
            // Trace of each step, kept only for the exception message below.
            s += "$counter, probabilityCode=$a, r=$r\n"
            if (r <= 0) {
                return a.code.run()
            }
        }
        // Reached when r never drops to zero or below, for example with an empty list or a
        // supplied sum larger than the real total.
        throw IllegalStateException("sum=$sum2, r=$r, a.size()=${inputs.size}, log...\n$s")
    }

    /**
     * Returns the index of the divider-minute interval of the day, divided by the minutes in a day.
     */
    @JvmStatic
    fun minuteIntervalSeed(finalSequenceTime: Long, divider: Float): Float {
        // Milliseconds into the day, converted to minutes.
        val seed = (finalSequenceTime % (24 * 60 * 60 * 1000L)).toDouble() / (60 * 1000L)
        // Example: 90 minutes with divider 15 gives floor(6) / 1440.
        val minuteIntervalSeed = (floor(seed / (divider.toDouble()))
                / (24 * 60)).toFloat()
        if (minuteIntervalSeed < 0 || minuteIntervalSeed > 1) {
            Log2.error("getMinuteIntervalSeed(), unexpected seed value, seed = $minuteIntervalSeed")
        }
        return minuteIntervalSeed
    }

    /**
     * Takes a random non-null element, starting from a random index, and replaces it with null.
     */
    fun takeOnce(a: MutableList<String?>): String? {
        var index = randomIndex(a)
        var value = a[index]
        // Scans circularly from the random start, at most size steps. If every entry is null, null
        // is returned.
        for (x in 0 until a.size) {
            if (value != null) {
                break
            } else {
                index = (index + 1) % a.size
                value = a[index]
            }
        }
        // Marks the slot as taken so later calls skip it.
        a[index] = null
        return value
    }
}

/**
 * A random value in [start, end).
 */
fun FloatRange.random(): Float = RandomUtil.randomInRange(this)
