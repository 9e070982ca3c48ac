package app.landscape.japan

import yo.lib.mp.gl.landscape.parts.SnowGroundPart

/**
 * The bushes along the near shore; snow lies on them in winter.
 */
class LandscapeBushes : SnowGroundPart("bushes_mc", 400f) {
    init {
        snowInWinter = true
    }
}
