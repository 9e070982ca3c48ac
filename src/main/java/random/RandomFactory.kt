package random

/**
 * Seeded sources: the same seed gives the same sequence.
 */
object RandomFactory {
    @JvmStatic
    fun create(seed: Long): RandomSource = RandomSource(kotlin.random.Random(seed))

    @JvmStatic
    fun create(seed: Int): RandomSource = RandomSource(kotlin.random.Random(seed))
}
