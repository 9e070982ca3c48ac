package app.header

import rs.lib.mp.pixi.DisplayObject
import ui.scroll.SkinnedContainer

/**
 * The skin a container's style gave it for its normal state.
 */
internal val SkinnedContainer.styleCache: DisplayObject?
    get() = getNormalChild()
