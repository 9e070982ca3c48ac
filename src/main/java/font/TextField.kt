/*
 * Lays out a string as one TextureSprite per character, taking glyph textures and metrics from the
 * style's cache, with optional wrapping, a line limit, alignment and a shadow copy of each letter.
 * Setters only mark the layout dirty. getWidth, getHeight and doUpdateTransform run layoutText
 * when it is needed, and each layout marks the shadow dirty so updateShadow runs after it. Sprites
 * are reused across layouts, and surplus ones are hidden rather than removed. While on stage it
 * listens to the font manager's events, and a texture reload dirties the layout so letters pick up
 * newly rendered glyphs.
 */
package font

import app.diagnostics.CrashReporter
import app.util.FloatMath
import app.util.IntFormat
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.DisplayTransform
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Sized
import rs.lib.mp.pixi.TextureSprite

open class TextField(
        val fontManager: FontManager,
        text: String,
        style: TextStyle
) : DisplayContainer(), Sized {
    /**
     * Created on first shadow use and inserted at child index 0, so shadows draw beneath the
     * letters.
     */
    private var shadowContainer: DisplayContainer? = null
    val container: DisplayContainer
    private var layoutDirty = false
    @JvmField
    var shadowDirty = false
    private var shadow: DisplayTransform? = null
    private var layoutWidth = 0f
    private var layoutHeight = 0f
    private var letterSpacing = 0f
    @JvmField
    var style: TextStyle
    var text: String = text
        @JvmName("text") get
        @JvmName("text") set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    @JvmField
    var alignment = -1
    /**
     * -1 means no line limit.
     */
    private var maxLines = -1
    @JvmField
    var textColor = 1
    @JvmField
    var colorTransform = floatArrayOf(1f,1f,1f,1f,0f,0f,0f,0f)
    /**
     * NaN turns wrapping off, and findLineBreak checks widths only when this is a number.
     */
    private var wrapWidth = Float.NaN

    val sprites = ArrayList<TextureSprite>()
    /**
     * Holds the index of the first sprite of each line. The alignment pass appends charCount as an
     * end marker.
     */
    val lineBreaks = ArrayList<Int>()
    /**
     * For each line, the right edge of its last letter's sprite (x plus width), not the sum of the
     * advances.
     */
    val lineWidths = ArrayList<Float>()
    private val shadowSprites = ArrayList<TextureSprite>()

    /**
     * Scratch output of findLineBreak, reused for every line.
     */
    val span = Span()

    private val reloadListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }

    class Span {
        @JvmField
        var start = 0
        @JvmField
        var end = 0
    }

    override fun getHeight(): Float {
        if (layoutDirty) {
            layoutText()
            layoutDirty = false
        }
        return layoutHeight
    }

    override fun getWidth(): Float {
        if (layoutDirty) {
            layoutText()
            layoutDirty = false
        }
        return layoutWidth
    }

    val styleCache get() = fontManager.getCache(style)

    /**
     * Finds the next line in text[start, end), writes it to span and returns false once only
     * spaces and newlines remain. Leading spaces and newlines are skipped. Every span it returns
     * holds at least one character, so layoutText always moves forward.
     */
    private fun findLineBreak(start: Int, end: Int, cache: TextStyleCache, span: Span): Boolean {
        var slen = end
        var i = start
        while (i < end) {
            val c = text[i]
            if (c != ' ' && c != '\n') {
                slen = i
                break
            }
            i++
        }
        if (slen >= end) return false

        var x = 0f
        val wrapWidth = wrapWidth
        var pos = slen
        while (pos < end) {
            var c = text[pos]
            if (c == '\n') {
                if (slen <= pos) {
                    // The line ends after the last visible character before the newline
                    var back = pos
                    while (true) {
                        c = text[back]
                        if (c != '\r' && c != ' ' && c != '\n') {
                            span.start = slen
                            span.end = back + 1
                            return true
                        }
                        if (back == slen) break
                        back--
                    }
                }

            }
            x += cache.getCharItem(c).advance
            if (!wrapWidth.isNaN()) {
                // On overflow, a break character at pos ends the line just before it. If that
                // character is the line's first one, it forms a one-character line so progress is
                // kept.
                if (x > wrapWidth) {
                    if (IntFormat.isWordBreak(c)) {
                        span.start = slen
                        span.end = pos
                        if (slen == pos) {
                            span.end = pos + 1
                        }
                        return true
                    } else {
                        // Otherwise it searches back for the last space, '-', '/' or '.' after the
                        // line's first character and ends the line before it, so that character
                        // starts the next line. Example: "abcd-efgh" with advance 10 and wrapWidth
                        // 55 overflows at 'e' (x 60), and if isWordBreak('e') is false the span is
                        // [0, 4). With no such character the scan goes on and the line overflows.
                        run wordBreakSearch@{
                            var j = pos - 1
                            while (j > slen) {
                                val prev = text[j]
                                if (' ' == prev || '-' == prev || '/' == prev || '.' == prev) {
                                    span.start = slen
                                    span.end = j
                                    return true
                                }
                                j--
                            }
                        }
                    }
                }
            }
            pos++
        }
        // With no newline or break point, the rest of the text forms one line.
        span.start = slen
        span.end = end
        return true
    }

    init {
        isUpdateEnabled = true
        // The setter returns early here because the text is unchanged. setStyle below marks the
        // layout dirty.
        this.text = text
        this.style = style

        container = DisplayContainer()
        addChild(container)
        setStyle(style)
    }

    private fun updateShadow() {
        val shadow = shadow
        if (shadow == null) {
            val n = shadowSprites.size
            for (i in 0 until n) {
                val shadowSprite = shadowSprites[i]
                shadowSprite.isVisible = false
            }
            return
        }

        // Shadows cover only the leading run of visible letters, which is what layoutText leaves
        // visible.
        val pn = sprites.size
        var n = 0
        while (n < pn) {
            if (!sprites[n].isVisible) break
            n++
        }
        val sn = shadowSprites.size
        for (i in 0 until n) {
            var addingNew = false
            val sprite = sprites[i]
            val texture = sprite.requireTexture()
            if (i >= sn) {
                val shadowSprite = TextureSprite(texture)
                shadowSprites.add(shadowSprite)
                addingNew = true
                var container: DisplayContainer? = shadowContainer
                if (container == null) {
                    container = DisplayContainer()
                    addChildAt(container, 0)
                    shadowContainer = container
                }
                container.addChild(shadowSprite)
            }
            val shadowSprite = shadowSprites[i]
            if (!addingNew) {
                shadowSprite.setTexture(texture)
            }
            // The shadow's scaleX and scaleY serve as the offset, layer as the color and alpha as
            // the opacity.
            shadowSprite.x = sprite.x + shadow.scaleX
            shadowSprite.y = sprite.y + shadow.scaleY
            shadowSprite.scaleX = sprite.scaleX
            shadowSprite.scaleY = sprite.scaleY
            shadowSprite.setColor(shadow.layer)
            shadowSprite.alpha = shadow.alpha
            shadowSprite.isVisible = true
        }
        if (sn > n) {
            for (i in n until sn) {
                shadowSprites[i].isVisible = false
            }
        }
    }

    override fun doUpdateTransform() {
        // Layout runs first because updateShadow copies the letters' positions and textures.
        if (layoutDirty) {
            layoutText()
            layoutDirty = false
        }
        if (shadowDirty) {
            updateShadow()
            shadowDirty = false
        }
    }

    /**
     * The listener is attached only while on stage, and doStageRemoved detaches it.
     */
    override fun doStageAdded() {
        val fontManager = fontManager
        fontManager.events.addListener(reloadListener)
    }

    override fun doStageRemoved() {
        fontManager.events.removeListener(reloadListener)
    }

    private fun invalidate() {
        layoutDirty = true
    }

    fun setLetterSpacing(value: Float) {
        if (letterSpacing == value) return
        letterSpacing = value
        invalidate()
    }

    fun setMaxLines(n: Int) {
        if (maxLines == n) return
        maxLines = n
        invalidate()
    }

    fun setWrapWidth(w: Float) {
        if (FloatMath.floatsEqual(wrapWidth, w)) return
        wrapWidth = w
        invalidate()
    }

    fun getWrapWidth(): Float {
        return wrapWidth
    }

    fun setShadow(v: DisplayTransform?) {
        if (shadow == v) return
        shadow = v
        shadowDirty = true
    }

    fun setText(value: String) {
        text = value
    }

    fun getText(): String {
        return text
    }

    fun setStyle(style: TextStyle) {
        this.style = style
        invalidate()
    }

    fun setTextColor(value: Int) {
        textColor = value
    }

    /** The letters' sprite mode (textColor). */
    var type: Int
        get() = textColor
        set(value) {
            textColor = value
        }

    /** The tint the text is multiplied by, 0xRRGGBB (white leaves it as drawn). */
    var multColor: Int
        get() = color
        set(value) {
            color = value
        }

    /**
     * Overrides the measured height only until the next layout writes it again.
     */
    override fun setHeight(value: Float) {
        if (layoutHeight == value)
            return

        layoutHeight = value
    }

    override fun setWidth(value: Float) {
        if (layoutWidth == value)
            return

        layoutWidth = value
    }

    override fun setSize(width: Float, height: Float) {
        Sized.SizeUtils.setSize2(this, width, height)
    }

    /**
     * Walks the text line by line through findLineBreak. Each letter's sprite goes at the pen
     * position plus the glyph's offset, and the pen then moves by the advance plus letterSpacing.
     * Sprites are matched by index and created only when the text needs more than already exist.
     */
    open fun layoutText() {
        val end = text.length
        val span = span
        lineBreaks.clear()
        lineWidths.clear()
        val spriteCount = sprites.size
        val cache = styleCache
        val lineHeight = cache.lineHeight.toFloat()
        var start = 0
        var charCount = 0
        var maxX = 0f
        var y = 0f

        while (findLineBreak(start, end, cache, span)) {

            // start line
            lineBreaks.add(charCount)

            // layout characters
            var x = 0f
            var i = span.start
            val endOfLine = span.end
            var lineWidth = 0f
            while (i < endOfLine) {
                val c = text[i]
                val item = cache.getCharItem(c)
                var addingSprite = false
                // New sprites get the current textColor as their size mode. Reused sprites keep
                // the mode they were created with.
                if (charCount >= spriteCount) {
                    val sprite = TextureSprite(item.texture)
                    sprite.setSizeMode(textColor)
                    sprites.add(sprite)
                    container.addChild(sprite)
                    addingSprite = true
                }
                val letter = sprites[charCount]
                if (!addingSprite) {
                    letter.setTexture(checkNotNull(item.texture))
                }
                letter.x = x + item.x
                letter.y = -cache.ascent + y + item.y
                letter.isVisible = true

                x += item.advance + letterSpacing
                lineWidth = letter.x + letter.width
                charCount++
                i++
            }

            y += lineHeight
            try {
                this.lineWidths.add(lineWidth)
            } catch (e: Exception) {
                CrashReporter.setFloatKey("posY", y)
                CrashReporter.setStringKey("textToMeasure", this.text)
                CrashReporter.recordException(IllegalStateException("TextField.OutOfMemoryError"))
            }
            // Caps the layout at 1000 lines, reporting the text before it stops.
            if (lineWidths.size > 1000) {
                CrashReporter.setFloatKey("posY", y)
                CrashReporter.setStringKey("textToMeasure", this.text)
                CrashReporter.recordException(IllegalStateException("LineWidths.size() is too long"))
                break
            }
            maxX = Math.max(lineWidth, maxX)
            start = span.end
            if (start < text.length && text[start] == ' ') {
                start++ // Skip one space after line break
            }

            // Reached max lines, stop layouting text
            if (maxLines != -1 && lineBreaks.size >= maxLines)
                break
        }

        // Hide remaining sprites
        if (spriteCount > charCount) {
            for (i in charCount until spriteCount) {
                val sprite = sprites[i]
                sprite.isVisible = false
            }
        }
        // Letters have moved or changed, so the shadow copies are rebuilt on the next transform
        // update.
        shadowDirty = true

        // Alignment: 0 = left, 2 = right, any other value centers the lines
        var alignment = alignment
        // -1 is treated as left.
        if (alignment == -1) {
            alignment = 0
        }
        if (alignment != 0) {
            // Appending charCount closes the last line, so line i spans sprites lineBreaks[i] up
            // to lineBreaks[i + 1].
            lineBreaks.add(charCount)
            val count = lineBreaks.size - 1
            for (i in 0 until count) {
                val from = lineBreaks[i]
                val to = lineBreaks[i + 1]
                val lineWidth = lineWidths[i]
                val shiftX: Float
                if (alignment == 2) {
                    // Right alignment moves each line so its right edge sits at x 0.
                    shiftX = -lineWidth
                } else {
                    // Centers within the widest line: maxX 100 and lineWidth 60 shift the line
                    // right by 20.
                    shiftX = (maxX / 2 - lineWidth / 2)
                }
                for (j in from until to) {
                    val sprite = sprites[j]
                    sprite.x = sprite.x + shiftX
                }
            }
        }

        // Update width and height
        if (layoutWidth != maxX || layoutHeight != y) {
            layoutWidth = maxX
            layoutHeight = y
        }

    }

    companion object
}
