package app.indicator

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sized
import rs.lib.mp.pixi.TextureSprite

/**
 * An arrow sprite that turns about its centre by the indicator's rotation (radians), while the
 * indicator itself keeps the sprite's box for layout.
 */
class ArrowIndicator(val sprite: TextureSprite) : DisplayContainer(), Sized {
    private val pivot = DisplayContainer()

    init {
        pivot.addChild(sprite)
        addChild(pivot)
        sprite.setX(-sprite.getWidth() / 2f)
        sprite.setY(-sprite.getHeight() / 2f)
        pivot.setX(sprite.getWidth() / 2f)
        pivot.setY(sprite.getHeight() / 2f)
    }

    fun setAngle(radians: Float) {
        setRotation(radians)
    }

    override fun getRotation(): Float = pivot.getRotation()

    override fun setRotation(value: Float) {
        pivot.setRotation(value)
    }

    override fun getWidth(): Float = sprite.getWidth()

    override fun getHeight(): Float = sprite.getHeight()

    override fun setWidth(value: Float) {
    }

    override fun setHeight(value: Float) {
    }

    override fun setSize(width: Float, height: Float) {
    }
}
