/*
 * Draws a checkerboard of square cells into the drawable's bounds, and the companion renders that
 * pattern into a 256x256 bitmap returned as PNG bytes, optionally with a tinted vector icon on
 * top. draw first floods the canvas with the light paint and then overlays dark cells column by
 * column, so the result depends only on cellSize and the bounds. Bounds must be set before draw,
 * which renderIcon does.
 */
package app.graphics

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import java.io.ByteArrayOutputStream
import yo.app.R

class CheckerboardDrawable(private val cellSize: Int) : Drawable() {
    /**
     * ARGB values: both colors are black with partial alpha, and lightColor is the more opaque of
     * the two.
     */
    private var lightColor = 0x70000000.toInt()
    private var darkColor = 0x30000000.toInt()

    private val lightPaint = Paint()
    private val darkPaint = Paint()

    init {
        lightPaint.color = lightColor
        darkPaint.color = darkColor
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPaint(lightPaint)

        // Dark cells are drawn on every other row, shifted by one cell on alternating columns
        val bounds = bounds
        // Vertical period of one column: one dark cell followed by one gap of the same height.
        val patternSize = cellSize * 2
        var left = bounds.left
        var parity = true
        while (left < bounds.right) {
            // Alternate columns start their dark cells one cell lower, which makes the checker.
            // With cellSize 32, the column at x=0 gets dark cells at y=0, 64, 128…, and the column
            // at x=32 gets them at y=32, 96, 160….
            val phase = if (parity) 0 else cellSize
            var top = bounds.top
            while (top < bounds.bottom) {
                val offset = phase + top
                canvas.drawRect(
                    left.toFloat(), offset.toFloat(),
                    (left + cellSize).toFloat(), (offset + cellSize).toFloat(),
                    darkPaint
                )
                top += patternSize
            }
            parity = !parity
            left += cellSize
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    companion object Factory {
        /**
         * Draws the 32-pixel checkerboard over the whole 256x256 bitmap. If isVideo is set, it
         * also draws the icon resource over it, then PNG-encodes the bitmap.
         */
        fun renderIcon(activity: Activity, isVideo: Boolean): ByteArray {
            val backgroundDrawable = CheckerboardDrawable(32)
            val video = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(video)
            backgroundDrawable.setBounds(0, 0, canvas.width, canvas.height)
            backgroundDrawable.draw(canvas)
            if (isVideo) {
                val resources = activity.resources
                val theme = activity.theme
                val drawable = VectorDrawableCompat.create(resources, R.drawable.ic_autorenew_v, theme)
                // Throws IllegalStateException if the vector resource could not be created.
                checkNotNull(drawable)
                DrawableCompat.setTint(drawable, 0x70FFFFFF)
                val inset = 64
                // An inset of 64 on each side of the 256 canvas leaves a centred 128x128 icon.
                drawable.setBounds(inset, inset, canvas.width - inset, canvas.height - inset)
                drawable.draw(canvas)
            }
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so Bitmap.compress ignores the quality value of 70.
            video.compress(Bitmap.CompressFormat.PNG, 70, stream)
            return stream.toByteArray()
        }

    }
}
