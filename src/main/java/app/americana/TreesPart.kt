/*
 * Builds the trees part from eight snow ground children, tree1 to tree8, each given 900 and snow
 * in winter.
 */
package app.americana

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class TreesPart : LandscapePart("trees") {
	init {
		for (i in 0..7) {
			add(SnowGroundPart("tree${i + 1}", 900f).apply {
				snowInWinter = true
			})
		}
	}
}
