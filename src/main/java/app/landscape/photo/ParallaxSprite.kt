package app.landscape.photo

import observable.LandscapeContext
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.landscape.DepthInfo

/**
 * The landscape photo with its optional back and front layers, shifted by the parallax offset;
 * the focus and direction are kept for the depth shift.
 */
class ParallaxSprite(
    val context: LandscapeContext,
    val depthInfo: DepthInfo?,
    val photo: RenderTextureDrawer,
    val backLayer: RenderTextureDrawer?,
    val frontLayer: RenderTextureDrawer?
) : DisplayContainer() {
    private val photoSprite = TextureSprite(photo)
    var focus = 0f
        private set
    var directionX = 0f
        private set
    var directionY = 0f
        private set

    init {
        name = "parallaxSprite"
        addChild(photoSprite)
    }

    fun setFocus(value: Float) {
        focus = value
    }

    fun setDirection(dx: Float, dy: Float) {
        directionX = dx
        directionY = dy
    }

    fun setOffset(dx: Float, dy: Float) {
        photoSprite.x = dx
        photoSprite.y = dy
    }
}
