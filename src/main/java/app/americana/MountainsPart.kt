/*
 * Builds the mountains part from two snow ground children, mountain1 and mountain2, given 8000 and
 * 15000, both set to snow in winter.
 */
package app.americana

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class MountainsPart : LandscapePart("mountains") {
	companion object {
		private val mountainHeights = floatArrayOf(8000f, 15000f)
	}

	init {
		for (i in 0 until mountainHeights.size) {
			add(SnowGroundPart("mountain${i + 1}", mountainHeights[i]).apply {
				snowInWinter = true
			})
		}
	}
}
