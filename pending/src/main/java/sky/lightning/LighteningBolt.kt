package sky.lightning

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureSprite

/**
 * Lightning bolt.
 */
class LighteningBolt(val body: TextureSprite) : DisplayContainer() {
    /**
     * The sprite sits in its own container, so scaling and placement apply to the container while
     * body keeps texture size.
     */
    init {
        addChild(body)
    }
}
