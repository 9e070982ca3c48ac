package app.hud

import app.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sized

/**
 * The strip behind the status bar in landscape orientation: the theme's background skin over the
 * bar's size.
 */
class TopBar : UiControl() {
    var skin: DisplayObject? = null
        set(value) {
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidate()
        }

    override fun getStyleName(): String = "TopBar"

    override fun doLayout() {
        (skin as? Sized)?.setSize(width, height)
    }
}
