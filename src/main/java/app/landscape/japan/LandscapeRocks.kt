package app.landscape.japan

import yo.lib.mp.gl.landscape.parts.SnowGroundPart

/**
 * The rocks by the pond; snow lies on them in winter.
 */
class LandscapeRocks : SnowGroundPart("rocks_mc", 400f) {
    init {
        snowInWinter = true
    }
}
