/*
 * Rover car with its own width, wheel radius and headlight, one of two fixed colours picked at
 * random, and the rover honk.
 */
package yo.lib.gl.town.car

import random.RandomSource
import yo.lib.gl.town.street.StreetLife

class Rover(streetLife: StreetLife): Car(streetLife, "RoverSymbol") {

    init {
        setVectorIdentityWidth(166f)
        setWheelRadius(14.8f)
        addHeadlight(77f, -33f)

        val n = RandomSource.nextDouble()
        val count = COLORS.size
        // n lies in [0, 1), so count * n truncates to index 0 or 1.
        color1 = COLORS.get((count*n).toInt())
        honkSoundNames = arrayOf("honk-rover")
    }

    companion object {
        private val COLORS = intArrayOf(0x222222, 0x215421)
    }
}
