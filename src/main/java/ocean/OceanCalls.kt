package ocean

import ocean.OceanAnimal.Companion.AnimalInfo
import rs.lib.mp.gl.actor.Dob
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The names and call forms the ocean's parts use for members that stand under other names.
 */

/** The mean time between two appearances of the animal, in seconds (its [AnimalInfo.delay]). */
val AnimalInfo.speed: Float
    get() = delay

/** The animal's size factor (its [AnimalInfo.length]). */
val AnimalInfo.scale: Float
    get() = length.toFloat()

fun Dob.setPlaySimulation(value: Boolean) {
    isPlaySimulation = value
}

fun Landscape.isPlay(): Boolean = isPlay
