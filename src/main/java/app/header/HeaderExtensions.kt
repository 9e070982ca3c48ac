package app.header

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import ui.scroll.SkinnedContainer
import ui.scroll.Tooltip

/**
 * The skin a container's style gave it for its normal state.
 */
internal val SkinnedContainer.styleCache: DisplayObject?
    get() = getNormalChild()

/**
 * Starts the tooltip's showing while it stays hidden, until layout lets it be seen.
 */
internal fun Tooltip.showHidden() {
    show()
    setVisible(false)
}

internal var Rect2.x: Float
    get() = left
    set(value) {
        left = value
    }

internal var Rect2.y: Float
    get() = top
    set(value) {
        top = value
    }
