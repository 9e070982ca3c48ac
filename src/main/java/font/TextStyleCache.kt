/*
 * Keeps one rendered CharItem per character code for a style and renders misses through its
 * GlyphRenderer into the manager's atlas. refreshItems and clear both release every item and empty
 * the map.
 */
package font

open class TextStyleCache(private val fontManager: FontManager, private val style: TextStyle) {
    val glyphRenderer = GlyphRenderer(fontManager, style)
    private val charItems = HashMap<Int, CharItem>()

    /**
     * Releases items and empties the map, so later lookups render the glyphs again.
     */
    open fun refreshItems() {
        for (charItem in charItems.values) {
            charItem.release()
        }
        charItems.clear()
    }

    fun clear() {
        for (charItem in charItems.values) {
            charItem.release()
        }
        charItems.clear()
    }

    fun getCharItem(c: Char): CharItem {
        return charItems[c.toInt()] ?: run {
            val r = glyphRenderer.renderChar(c)
            charItems[c.toInt()] = r
            r
        }
    }

    val ascent: Int get() = glyphRenderer.ascent

    val descent: Int get() = glyphRenderer.descent

    /**
     * ascent is negative, so this is the full span from ascent to descent.
     */
    val lineHeight: Int get() = descent - ascent
}
