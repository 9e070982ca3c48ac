/*
 * Adds PolePart children pole2_mc through pole5_mc, each at distance 400.
 */
package app.landscape

import yo.lib.mp.gl.landscape.core.LandscapePart

class PolesPart : LandscapePart("poles_mc") {
    companion object {}
    init {
        for (i in 1 until 5) {
            add(PolePart(400f, "pole" + (i + 1) + "_mc"))
        }
    }
}
