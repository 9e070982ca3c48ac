package blur

import android.content.Context
import android.graphics.Bitmap

/**
 * Blurs the photo editor's sky masks: the bitmap is scaled down by scale, box-blurred three times
 * (close to a Gaussian) with the radius, and scaled back to its size.
 */
class BlurProcessor(context: Context?) {
    private var disposed = false

    fun blur(bitmap: Bitmap, radius: Float, scale: Float): Bitmap {
        check(!disposed) { "disposed" }
        val s = if (scale.isNaN() || scale <= 0f || scale > 1f) 1f else scale
        val w = maxOf(1, (bitmap.width * s).toInt())
        val h = maxOf(1, (bitmap.height * s).toInt())
        val small = Bitmap.createScaledBitmap(bitmap, w, h, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        if (small != bitmap) small.recycle()
        val r = maxOf(0, (radius * s).toInt())
        if (r > 0) {
            repeat(3) {
                boxBlur(pixels, w, h, r, true)
                boxBlur(pixels, w, h, r, false)
            }
        }
        val blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        if (w == bitmap.width && h == bitmap.height) return blurred
        val result = Bitmap.createScaledBitmap(blurred, bitmap.width, bitmap.height, true)
        blurred.recycle()
        return result
    }

    fun dispose() {
        disposed = true
    }

    private fun boxBlur(pixels: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (k in 0 until length) line[k] = pixels[if (horizontal) l * w + k else k * w + l]
            for (shift in intArrayOf(24, 16, 8, 0)) {
                var sum = 0
                for (k in -r..r) sum += line[k.coerceIn(0, length - 1)] shr shift and 0xFF
                for (k in 0 until length) {
                    val i = if (horizontal) l * w + k else k * w + l
                    pixels[i] = pixels[i] and (0xFF shl shift).inv() or ((sum / (2 * r + 1)) shl shift)
                    sum += (line[(k + r + 1).coerceAtMost(length - 1)] shr shift and 0xFF) -
                        (line[(k - r).coerceAtLeast(0)] shr shift and 0xFF)
                }
            }
        }
    }
}
