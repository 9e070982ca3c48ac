/*
 * Adds five lanterns, lantern1_mc to lantern5_mc, each at distance 400.
 */
package app.landscape

import yo.lib.mp.gl.landscape.core.LandscapePart

class LanternsPart : LandscapePart("lanterns_mc") {
    companion object {}
    init {
        for (i in 0 until 5) {
            add(LanternPart(400f, "lantern" + (i+1) + "_mc"))
    }
}
}
