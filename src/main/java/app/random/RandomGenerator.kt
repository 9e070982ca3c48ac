/*
 * Keeps a multiplicative random sequence in Float state. setSeed maps a seed in [0, 1) onto an
 * integer-sized seed and hands it to setIntSeed. setIntSeed stores it plus one. Each nextFloat
 * multiplies the state by 16807 modulo Int.MAX_VALUE and scales the result to a fraction. Seeds
 * that are out of range are logged and replaced from RandomSource.
 */
package app.random

import app.common.Log2
import random.RandomSource
import kotlin.math.floor

class RandomGenerator(initialSeed: Float) {
    private var seed = 0f

    init {
        setSeed(initialSeed)
    }

    private fun advanceSeed(): Float {
        // The product is taken in Double and then rounded back to Float, so large states lose
        // precision.
        seed = (seed * 16807.0 % Int.MAX_VALUE).toFloat()
        return seed
    }

    fun setIntSeed(_seed: Float) {
        var seedLocal = _seed
        if (seedLocal < 0 || seedLocal > Int.MAX_VALUE) {
            Log2.error("RandomGenerator.setIntSeed(). Unexpected seed value. seed=$seedLocal, seed is assigned random value")
            seedLocal = RandomSource.instance.nextFloat()
        }
        // Adding one keeps the state nonzero: a seed of 0 becomes 1, whereas 0 would stay 0 under
        // multiplication.
        this.seed = seedLocal + 1
    }

    fun setSeed(_seed: Float) {
        var seedLocal = _seed
        if (seedLocal.isNaN()) {
            seedLocal = RandomSource.instance.nextFloat()
        }
        // ensure that seed lies in the supplied interval
        if (seedLocal < 0 || seedLocal >= 1) {
            Log2.error("RandomGenerator.setSeed(). Unexpected seed value. seed=$seedLocal, seed instanceof assigned random value")
            seedLocal = RandomSource.instance.nextFloat()
        }
        setIntSeed(floor(seedLocal * Int.MAX_VALUE).toInt().toFloat())
    }

    fun nextFloat(): Float {
        return advanceSeed() / Int.MAX_VALUE
    }

    /**
     * Returns a random value between 0 and 1.
     */
    fun nextValue(): Float {
        return nextFloat()
    }

    companion object
}
