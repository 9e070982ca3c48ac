/*
 * Adds uniform random picks to a Road: an x between x1 and x2, and a z between z2 and z1.
 */
package yo.lib.gl.town.street

import random.RandomSource

open class Street @JvmOverloads constructor(x1: Float, x2: Float, z1: Float, z2: Float = Float.NaN): Road(x1, x2, z1, z2) {

    fun randomiseX() : Float {
        return x1 + (x2 - x1) * RandomSource.Default.nextFloat()
    }

    fun randomiseZ() : Float {
        return z2 + (z1 - z2) * RandomSource.Default.nextFloat()
    }
}
