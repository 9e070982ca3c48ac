/*
 * Picks a balloon spawn x from two bands on either side of a 350–650 gap, then scales it by
 * view.vectorScale.
 */
package app.landscape.buildings2

import app.balloon.BalloonsPart
import app.random.RandomUtil
import yo.lib.mp.gl.landscape.core.LandscapeView

class BalloonXProvider(part: BalloonsPart, private val view: LandscapeView) : BalloonsPart.SpawnAnchor(part) {

    override fun pickSpawnX(): Float {
        val x: Float
        // The left band gets about 40% of picks and the right band gets the rest.
        if (Math.random() < 0.4) {
            x = RandomUtil.randomBetween(0f, 350f) * view.vectorScale
        } else {
            x = RandomUtil.randomBetween(650f, 1280f) * view.vectorScale
        }
        return x
    }
}
