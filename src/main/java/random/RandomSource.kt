package random

/**
 * A source of uniform random numbers. RandomSource.Default (also reached as instance, random,
 * Random, DEFAULT and shared) is the process-wide one; RandomSource.nextFloat() etc. draw from it.
 */
open class RandomSource(private val source: kotlin.random.Random = kotlin.random.Random.Default) {

    /**
     * In [0, 1).
     */
    fun nextFloat(): Float = source.nextFloat()

    /**
     * In [0, 1).
     */
    fun nextDouble(): Double = source.nextDouble()

    /**
     * In [from, until).
     */
    fun nextInt(from: Int, until: Int): Int = source.nextInt(from, until)

    /**
     * In [0, until).
     */
    fun nextInt(until: Int): Int = source.nextInt(until)

    fun nextBoolean(): Boolean = source.nextBoolean()

    /**
     * In [0, 1), like Math.random().
     */
    fun random(): Double = nextDouble()

    companion object Default : RandomSource() {
        @JvmStatic
        val instance: RandomSource
            get() = Default

        @JvmStatic
        val random: RandomSource
            get() = Default

        @JvmField
        val Random: RandomSource = Default

        @JvmField
        val DEFAULT: RandomSource = Default

        @JvmStatic
        val shared: RandomSource
            get() = Default
    }
}
