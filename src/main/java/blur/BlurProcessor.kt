package blur

import android.content.Context
import android.graphics.Bitmap
import rs.lib.android.bitmap.AndroidBitmapData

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
        val data = AndroidBitmapData()
        data.read(small)
        if (small != bitmap) small.recycle()
        data.blur(maxOf(0, (radius * s).toInt()), 1f, 3)
        val blurred = data.toBitmap()
        if (w == bitmap.width && h == bitmap.height) return blurred
        val result = Bitmap.createScaledBitmap(blurred, bitmap.width, bitmap.height, true)
        blurred.recycle()
        return result
    }

    fun dispose() {
        disposed = true
    }
}
