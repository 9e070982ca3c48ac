package football

import rs.lib.mp.pixi.TextureSprite

/**
 * A spare ball shown under the score: one per life left, turning by spinSpeed radians per
 * millisecond while visible.
 */
class SoccerBall {
    lateinit var sprite: TextureSprite

    var spinSpeed = 0f
}
