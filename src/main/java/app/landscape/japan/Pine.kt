package app.landscape.japan

import yo.lib.mp.gl.landscape.parts.SnowGroundPart

/**
 * The big pine in front of the pagoda; snow lies on it in winter.
 */
class Pine : SnowGroundPart("pine_mc", 400f) {
    init {
        snowInWinter = true
    }
}
