/*
 * Builds five snow-covered ground layers named mountain1_mc to mountain5_mc, ordered from near to
 * far by parallax distance. The third layer uses Mountain3Part. A fire smoke part is added last.
 */
package landscape.parts2

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class MountainsLandscapePart : LandscapePart("mountains_mc") {
    init {
        // Names are 1-based, so index 2 becomes "mountain3_mc" and takes the 3000 distance.
        for ((i, parallaxDistance) in mountainDistances.withIndex()) {
            val name = "mountain" + (i + 1) + "_mc"
            val part: SnowGroundPart = if (i + 1 == 3) {
                Mountain3Part(name, parallaxDistance)
            } else {
                SnowGroundPart(name, parallaxDistance)
            }
            if (i + 1 != 3 && i + 1 != 4) {
                part.snowInWinter = true
            } else {
                part.snowInWinter = true
            }

            part.setParallaxDistance(parallaxDistance)
            add(part)
        }

        val smokePart = FireSmokePart()
        add(smokePart)
    }

    companion object {
        private val mountainDistances = floatArrayOf(750f, 1500f, 3000f, 5000f, 7000f)
    }
}
