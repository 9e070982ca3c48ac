/*
 * Draws a tooltip's colored box and its pointer sprite. The pointer is flipped to the top or
 * bottom edge according to align, and it is slid along that edge to the requested x. Both setters
 * re-run layout, and color applies to the box and the pointer together.
 */
package ui.scroll

import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.PixiSizedDisplayObject
import rs.lib.mp.pixi.TextureSprite
import kotlin.math.max
import kotlin.math.min

class TooltipSkin(val pointer: TextureSprite) : PixiSizedDisplayObject() {
    private var align = 2
    private val background = ColorQuad()
    private var pointerX = Float.NaN

    init {
        addChild(background)
        addChild(pointer)
    }

    override fun invalidate() {
        // Layout waits until a width has been set.
        if (width.isNaN()) return
        when (align) {
            // Align 2 puts the pointer upright above the box. Align 1 mirrors it vertically below
            // the box.
            2 -> {
                pointer.setScaleY(1f)
                pointer.y = -pointer.getHeight()
            }
            1 -> {
                pointer.setScaleY(-1f)
                pointer.y = height + pointer.getHeight()
            }
            else -> throw Error("Unexpected align=$align")
        }
        // The pointer is centered when no x is set. Otherwise its center is clamped to stay within
        // the box: with width 100, pointer width 10 and pointerX 2, the center becomes 5 and x
        // becomes 0.
        val x = if (pointerX.isNaN()) width / 2 - pointer.getWidth() / 2
            else max(min(pointerX, width - pointer.getWidth() / 2), pointer.getWidth() / 2) - pointer.getWidth() / 2
        pointer.setX(x)
        background.setSize(width, height)
    }

    fun setAlign(value: Int) {
        if (align == value) return
        align = value
        invalidate()
    }

    fun setPointerX(value: Float) {
        pointerX = value
        invalidate()
    }

    override fun setColor(value: Int) {
        background.setColor(value)
        pointer.setColor(value)
    }
}
