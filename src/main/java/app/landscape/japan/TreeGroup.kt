package app.landscape.japan

import random.RandomSource
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

/**
 * A row of small trees: each child clip of trees_mc is set on a random line between minY and maxY
 * (vector units) with a random scale between minScale and maxScale, farther trees smaller.
 */
class TreeGroup(distance: Float) : SnowGroundPart("trees_mc", distance) {
    var minY = 0f
    var maxY = 0f
    var minScale = 1f
    var maxScale = 1f

    init {
        snowInWinter = true
    }

    override fun doAttach() {
        super.doAttach()
        val vectorScale = vectorScale
        val children = container.children
        for (i in children.indices) {
            val tree = children[i]
            val k = RandomSource.random.nextFloat()
            tree.y = (minY + (maxY - minY) * k) * vectorScale
            val scale = minScale + (maxScale - minScale) * k
            tree.scaleX = scale
            tree.scaleY = scale
        }
    }
}
