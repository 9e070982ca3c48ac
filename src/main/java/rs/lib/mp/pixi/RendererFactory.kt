/*
 * Creates the Android font manager that the stage keeps as its textureCache.
 */
package rs.lib.mp.pixi

import rs.lib.pixi.font.AndroidFontManager
import font.FontManager

object RendererFactory {
    fun createRendererCache(renderer: MpPixiRenderer): FontManager {
        return AndroidFontManager(renderer)
    }
}
