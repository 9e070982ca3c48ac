package ui

import font.FontManager

/**
 * The UI's scheme as views read it: its scale, its fonts, and its named colours and alphas
 * (the stage's UiManager is it).
 */
interface UiScheme {
    val scale: Float

    fun getFontManager(): FontManager

    fun getInt(name: String?): Int

    fun getFloat(name: String?): Float
}
