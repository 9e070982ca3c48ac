/*
 * Builds four snowy ground parts, mountain1 to mountain4, each paired in order with a height from
 * mountainHeights.
 */
package app.landscape.buildings2

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class MountainRow : LandscapePart() {

    init {
        for (i in mountainHeights.indices) {
            // Names are 1-based, so index 3 gives mountain4 with height 12000.
            val name = "mountain" + (i + 1)
            val part = SnowGroundPart(name, mountainHeights[i].toFloat())
            part.snowInWinter = true
            add(part)
        }
    }

    companion object {
        private var mountainHeights = doubleArrayOf(2500.0, 4000.0, 6000.0, 12000.0)
    }
}
