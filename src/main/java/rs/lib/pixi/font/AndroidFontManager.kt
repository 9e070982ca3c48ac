/*
 * Keeps the renderer that owns this font manager and builds a plain TextStyleCache from whatever
 * manager and style the caller passes in.
 */
package rs.lib.pixi.font

import font.FontManager
import font.TextStyle
import font.TextStyleCache
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * The renderer's font atlas, whose glyphs Android graphics draw.
 */
class AndroidFontManager(private val renderer: MpPixiRenderer) : FontManager() {
    fun getRenderer(): MpPixiRenderer {
        return renderer
    }

    /**
     * The cache gets the fontManager argument, which need not be this instance.
     */
    override fun createCache(fontManager: FontManager, style: TextStyle): TextStyleCache {
        return TextStyleCache(fontManager, style)
    }
}
