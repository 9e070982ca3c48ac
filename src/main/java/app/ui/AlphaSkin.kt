package app.ui

import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorQuad

/**
 * A control's background: a plain colour quad over its whole size, lighter while pressed and half
 * see-through while alphaEnabled.
 */
open class AlphaSkin : Box(), IPressable {
    private val quad = ColorQuad()
    private var pressed = false
    var alphaEnabled = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        addChild(quad)
    }

    override fun setPressed(pressed: Boolean) {
        if (this.pressed == pressed) return
        this.pressed = pressed
        invalidate()
    }

    override fun doLayout() {
        quad.setSize(width, height)
        quad.setColor(if (pressed) PRESSED_COLOR else COLOR)
        quad.alpha = if (alphaEnabled) 0.5f else 1f
    }

    companion object {
        const val COLOR = 0x2a4d73
        const val PRESSED_COLOR = 0x5b8fc7
    }
}
