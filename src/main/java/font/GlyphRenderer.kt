/*
 * Draws one character with Android's text APIs into its own ARGB bitmap, padded by a margin, then
 * claims a slot of that size in the font manager's atlas and queues a GL copy of the bitmap into
 * it. renderChar measures and draws the glyph and then calls createTexture, which allocates the
 * slot before uploadGlyph queues the copy. The returned drawer points at that atlas region, and
 * the queued copy recycles the bitmap once it is done.
 */
package font

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLUtils
import android.text.TextPaint
import app.common.DebugFlags
import app.diagnostics.CrashReporter
import app.gl.GlFunctions
import util.NumberUtils
import kotlin.math.ceil
import kotlin.math.roundToInt
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.pixi.font.AndroidCharItem
import rs.lib.pixi.font.AndroidFontManager

class GlyphRenderer(private val fontManager: FontManager, style: TextStyle) {
    val textPaint: TextPaint = TextPaint()
    val fillPaint: Paint = Paint()
    val canvas: Canvas = Canvas()
    private val bounds = Rect()
    private val charBuf = CharArray(1)
    private val widthBuf = FloatArray(1)

    init {
        textPaint.setTypeface(Typeface.create(style.fontName, Typeface.NORMAL))
        textPaint.isAntiAlias = true
        textPaint.color = -0x1
        textPaint.textSize = style.size.toFloat()
        fillPaint.color = 0x00000000
        fillPaint.style = Paint.Style.FILL
    }

    /**
     * Android reports ascent as a negative offset above the baseline and descent as a positive
     * offset below it.
     */
    val ascent: Int get() = textPaint.fontMetricsInt.ascent

    val descent: Int get() = textPaint.fontMetricsInt.descent

    /**
     * Fails at once if the atlas texture isn't registered. The copy itself runs later from the
     * renderer's pending queue, and it is skipped if the texture has been disposed or the bitmap
     * is already gone.
     */
    private fun uploadGlyph(texture: MpTexture, x: Int, y: Int, charItem: AndroidCharItem) {
        val androidFontManager = fontManager as AndroidFontManager
        val renderer = androidFontManager.getRenderer()
        if (!renderer.textureManager.textures.contains(texture)) {
            error("TextureManager.texSubImage2D(), texture is missing in textures, name=${texture.name}")
        }
        renderer.enqueuePending(fun() {
            if (DebugFlags.isDebug) GlFunctions.checkGlError("before texSubImage2D()")
            if (texture.disposed) return

            val bitmap = charItem.bitmap ?: return
            texture.addRenderCount(0)
            GLUtils.texSubImage2D(GlFunctions.texture2D(), 0, x, y, bitmap, GlFunctions.rgbaBase(), GlFunctions.unsignedByte())

            if (DebugFlags.isDebug) {
                GlFunctions.checkGlError("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.width + ", bitmap.height=" + bitmap.height + ", baseTexture.width=" + texture.width + ", baseTexture.height=" + texture.height)
                val error = GlFunctions.getError()
                if (error != GlFunctions.noError() && !glErrorLogged) {
                    CrashReporter.recordException(IllegalStateException("glTexSubImage2D, GLES20 error=$error"))
                    glErrorLogged = true
                }
            }
            // After this, charItem.bitmap is null, so a later createTexture call on this item
            // fails its checkNotNull.
            bitmap.recycle()
            charItem.bitmap = null
            return
        })
    }

    /**
     * Limits the GL error report to one per renderer.
     */
    private var glErrorLogged = false

    fun renderChar(ch: Char): CharItem {
        val textPaint = textPaint
        val bounds = bounds
        charBuf[0] = ch
        // The advance comes from the glyph width. The ink box comes from getTextBounds and is
        // relative to the baseline origin, so its top is negative.
        textPaint.getTextWidths(charBuf, 0, 1, widthBuf)
        textPaint.getTextBounds(charBuf, 0, 1, bounds)
        var left = bounds.left
        var top = bounds.top
        val letterW = bounds.width()
        val letterH = bounds.height()
        var advance = widthBuf[0]
        // Forced to 1 so that a whitespace bitmap, which is sized from the advance, is never 0
        // pixels, a size that createBitmap rejects.
        if (advance == 0f) advance = 1f
        val isSpace = Character.isWhitespace(ch.code) || letterW == 0 || letterH == 0
        // Margin in pixels: the density-scaled padding plus 2, truncated to an int.
        val margin = (ScreenDensity.INSTANCE.getScale(NumberUtils.paddingDp()) + 2).toInt()
        val bitmapW: Int
        val bitmapH: Int
        // Blank glyphs get a square bitmap the size of the rounded-up advance, with nothing drawn
        // on it.
        if (isSpace) {
            bitmapW = ceil(advance).roundToInt()
            bitmapH = ceil(advance).roundToInt()
        } else {
            bitmapW = letterW + 2 * margin
            bitmapH = letterH + 2 * margin
            if (letterW <= 0 || letterH <= 0) {
                throw RuntimeException("letterW=" + letterW + ", letterH=" + letterH + ", text=" + String(charBuf) + " bitmap width and height must be > 0")
            }
        }
        val bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        val charItem = AndroidCharItem(bitmap)
        charItem.advance = advance
        if (!isSpace) {
            // The offsets place the bitmap so its ink lands where Android would draw it. Example:
            // bounds left 1, top -10 and 8x10 ink with margin 4 give a 16x18 bitmap at x -3, y
            // -14. drawText at (3, 14) then puts the ink's top-left at (4, 4).
            charItem.x = (left - margin).toFloat()
            charItem.y = (top - margin).toFloat()
        }
        canvas.setBitmap(charItem.bitmap)
        canvas.drawRect(0f, 0f, bitmapW.toFloat(), bitmapH.toFloat(), fillPaint)
        if (!isSpace) {
            canvas.drawText(charBuf, 0, 1, (margin - left).toFloat(), (margin - top).toFloat(), textPaint)
        }
        charItem.texture = createTexture(charItem)
        return charItem
    }

    /**
     * Needs an AndroidCharItem whose bitmap is still present. The slot is sized to the whole
     * bitmap, margin included.
     */
    fun createTexture(charItem: CharItem): RenderTextureDrawer {
        val androidCharItem = charItem as AndroidCharItem
        val bitmap = checkNotNull(androidCharItem.bitmap)
        val size = Point2(bitmap.width.toFloat(), bitmap.height.toFloat())
        val slot = fontManager.allocateSlot(size)
        val texture: MpTexture = fontManager.texture
        uploadGlyph(texture, slot.x.toInt(), slot.y.toInt(), androidCharItem)
        texture.markFiltersDirty()
        val regionInAtlas = Rect2(slot.x, slot.y, bitmap.width.toFloat(), bitmap.height.toFloat())
        return RenderTextureDrawer(fontManager.texture, regionInAtlas)
    }
}
