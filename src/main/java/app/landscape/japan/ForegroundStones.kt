/*
 * Builds the foreground group at construction. It holds left and right bottom-aligned
 * ForegroundPart strips and four SnowGroundPart stones. The left strip and stones 3 and 4 use
 * parallax distance 200, and the rest use 260.
 */
package app.landscape.japan

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.ForegroundPart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class ForegroundStones : LandscapePart() {

    init {
        var landscapePart = ForegroundPart("leftForeground_mc", 10f, 400f)
        landscapePart.parallaxDistance = 200f
        add(landscapePart)
        landscapePart.alignToBottom = true
        landscapePart = ForegroundPart("rightForeground_mc", 10f, 400f)
        landscapePart.parallaxDistance = 260f
        landscapePart.alignToBottom = true
        add(landscapePart)
        addStone(3, 200f)
        addStone(4, 200f)
        addStone(5, 260f)
        addStone(8, 260f)
    }

    private fun addStone(index: Int, parallaxDistance: Float) {
        // Stone numbers are 1-based, so stone 5 reads stoneHeights[4] = 30f. A number outside 1..9
        // throws.
        val height = stoneHeights[index - 1]
        val landscapePart: LandscapePart = SnowGroundPart("stone${index}_mc", height)
        landscapePart.parallaxDistance = parallaxDistance
        add(landscapePart)
    }

    companion object {
        private val stoneHeights = floatArrayOf(10f, 30f, 20f, 20f, 30f, 30f, 30f, 10f, 30f)
    }
}
