/*
 * Builds nine snowy ground parts, fir1 to fir9, each paired in order with its entry in firHeights.
 */
package app.landscape.buildings2

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class FirRow : LandscapePart() {

    init {
        for (i in 0 until firHeights.size) {
            // Names are 1-based, so index 0 gives fir1 with height 1000.
            val name = "fir" + (i + 1)
            val part = SnowGroundPart(name, firHeights[i].toFloat())
            part.snowInWinter = true
            add(part)
        }
    }

    companion object {
        private var firHeights = doubleArrayOf(1000.0, 1000.0, 1000.0, 900.0, 700.0, 700.0, 500.0, 600.0, 500.0)
    }
}
