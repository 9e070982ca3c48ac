package app.random

import random.RandomSource
import app.tuple.WeightedValue

// Picks values at random in proportion to their weights.
class WeightedChooser<T : Any>(private val entries: Array<WeightedValue<Float, T>>) {
    /**
     * Computed once, so weights are treated as fixed after construction.
     */
    private val totalWeight = entries.sumOf { it.weight.toDouble() }.toFloat()

    private fun pickIndex(): Int {
        var r = RandomSource.instance.nextFloat() * totalWeight
        for (i in entries.indices) {
            r -= entries[i].weight
            if (r <= 0) return i
        }
        // Fallback when float rounding leaves r slightly above zero after the last entry.
        return entries.lastIndex
    }

    fun pick(): T = entries[pickIndex()].value

    /** Weight-value pairs, as the village scripts list them. */
    constructor(vararg entries: Pair<Float, T>) : this(entries.map { WeightedValue(it.first, it.second) }.toTypedArray())

    companion object {
        operator fun <T : Any> invoke(entries: Array<Pair<Float, T>>): WeightedChooser<T> = WeightedChooser(*entries)
    }
}
