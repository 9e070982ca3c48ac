package font

import rs.lib.mp.pixi.RenderTextureDrawer

/**
 * One rendered glyph: its place in the font atlas, its offset from the pen position and its
 * advance.
 */
abstract class CharItem {
    var advance = 0f
    var x = 0f
    var y = 0f
    var texture: RenderTextureDrawer? = null

    /**
     * Frees what the glyph holds outside the atlas.
     */
    abstract fun release()
}
