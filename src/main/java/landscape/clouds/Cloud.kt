package landscape.clouds

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureSprite

/**
 * A cloud in the sky: its static [sprite], drifting at [speed] (pixels a second, negative to the
 * left), and the animated overlay ([cloudSprite]) that a [CloudSpawner] may put over it.
 */
class Cloud(val sprite: TextureSprite, var speed: Float) : DisplayContainer() {
    var cloudSprite: CloudSprite? = null

    init {
        addChild(sprite)
    }
}
