/*
 * Creates one BeaconPart for each entry in beaconDistances, named beacon1_mc to beacon17_mc in
 * array order, each using that entry as its distance.
 */
package app.landscape

import yo.lib.mp.gl.landscape.core.LandscapePart

class BeaconsPart : LandscapePart() {
    companion object {
        /**
         * Index i maps to beacon(i+1)_mc, so reordering entries changes which beacon gets which
         * distance.
         */
        private val beaconDistances = floatArrayOf(
            20f,
            20f,
            50f,
            50f,
            50f,
            50f,
            20f,
            20f,
            50f,
            50f,
            50f,
            200f,
            200f,
            200f,
            200f,
            200f,
            200f
        )
    }

    init {
        var i = 0
        val len = beaconDistances.size
        var ib = 0
        while (i < len) {
            val n = beaconDistances[i]
            // ib carries the previous number, so prefix is always i + 1.
            val prefix = ib + 1
            val name = "beacon$prefix" + "_mc"
            val part = BeaconPart(name, n)
            if (i == 0) {
                // Only the first beacon is flagged as the auto content container.
                part.isAutoContentContainer = true
            }
            part.interactive = false
            add(part)
            i++
            ib = prefix
        }
    }
}
