/*
 * Hands out one glyph cache per style and packs glyph bitmaps into a shared atlas texture, row by
 * row, inside the atlas's "reserved" region. initAtlas must run before allocateSlot, because it
 * sets the region bounds, the texture and the starting cursor. When the texture fires a reload
 * event, the cursor rewinds, every cache is emptied and events fires so text can be laid out
 * again.
 */
package font

import app.common.Log2
import kotlin.math.max
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.TextureAtlas

abstract class FontManager {
    val events = Signal<Event>()
    /**
     * Keyed by TextStyle instance, and TextStyle is not a data class, so two styles with equal
     * fields get separate caches.
     */
    private val caches = HashMap<TextStyle, TextStyleCache>()
    lateinit var texture: MpTexture
        private set

    /** The UI's default text style (UiScheme.getFontManager sets the skin's medium style). */
    lateinit var defaultFont: TextStyle
    private var cursorX = 0
    private var cursorY = 0
    private var rowHeight = 0
    private var reservedWidth = 0
    private var reservedHeight = 0
    private var maxWidth = 0

    fun dispose() {
        for (cache in caches.values) {
            cache.refreshItems()
        }
        // The check keeps dispose from touching texture when initAtlas never ran.
        if (this::texture.isInitialized) {
            texture.events.removeListener(textureReloadListener)
        }
    }

    fun getCache(style: TextStyle): TextStyleCache {
        return caches[style] ?: run {
            val cache = createCache(this, style)
            caches[style] = cache
            cache
        }
    }

    fun allocateSlot(size: Point2): PointF2 {
        // Shelf packing with a 1-pixel gap: when the glyph plus the gap reaches the region's right
        // edge, the cursor moves to a new row below the tallest glyph of the current row. Example:
        // reservedWidth 100, maxWidth 200, cursorX 290 and width 10 give 301 >= 300, so the glyph
        // wraps.
        if (cursorX + size.x + 1 >= reservedWidth + maxWidth) {
            cursorX = reservedWidth
            cursorY += rowHeight + 1
            rowHeight = 0
        }
        val pointF = PointF2(cursorX.toFloat(), cursorY.toFloat())
        cursorX += size.x.toInt() + 1
        rowHeight = max(size.y.toInt(), rowHeight)
        return pointF
    }

    abstract fun createCache(fontManager: FontManager, style: TextStyle): TextStyleCache

    fun initAtlas(textureAtlas: TextureAtlas) {
        val region = checkNotNull(textureAtlas.getRegionFrame("reserved"))
        reservedWidth = region.left.toInt()
        reservedHeight = region.top.toInt()
        maxWidth = region.width.toInt()
        texture = textureAtlas.texture
        cursorX = reservedWidth
        cursorY = reservedHeight + 2
        rowHeight = 0
        texture.events.addListener(textureReloadListener)
    }

    private val textureReloadListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            Log2.info("FontManager.onTextureReload()")
            cursorX = reservedWidth
            cursorY = reservedHeight
            rowHeight = 0
            for (cache in caches.values) {
                cache.clear()
            }
            events.dispatch(null)
        }
    }

    companion object
}
