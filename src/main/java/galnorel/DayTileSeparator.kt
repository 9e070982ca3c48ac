/*
 * Holds a separator tile placed among day tiles; it has no content container, always draws its
 * default skin and keeps the sprite it is given.
 */
package galnorel

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.BaseTile

class DayTileSeparator: BaseTile(null){


    private var separatorSprite: DisplayObject? = null
    override fun getTileId(): String {
        return "DayTileSeparator"
    }

    override fun getSkin(): DisplayObject {
        // checkNotNull throws if the tile has no default skin.
        return checkNotNull(getDefaultSkin())
    }

    fun setSeparatorSprite(sprite: DisplayObject?) {
        separatorSprite = sprite
    }


    override fun doInit() {

    }

    companion object {

    }


}
