/*
 * Adds a SnowGroundPart for each nonzero entry in signHeights, named by array position: entries 2
 * and 5 to 8 give sign2_mc and sign5_mc to sign8_mc.
 */
package app.landscape

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class SignsPart : LandscapePart() {
    companion object {
        private val signHeights = floatArrayOf(0f, 20f, 0f, 0f, 100f, 100f, 100f, 100f)
    }

    init {
        val len = signHeights.size
        for (i in 0 until len) {
            val n = signHeights[i]
            // A zero entry skips that sign number entirely.
            if (n != 0f) {
                val prefix = i + 1
                val name = "sign" + prefix + "_mc"
                add(SnowGroundPart(name, n))
            }
        }
    }
}
