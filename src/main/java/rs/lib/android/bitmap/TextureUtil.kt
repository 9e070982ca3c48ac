/*
 * Turns an Android Bitmap into a BitmapTexture. bitmapToBytes unpacks each packed ARGB int into
 * four bytes, and the same array is then passed with a mask to the native convert_argb_to_rgba
 * before it is wrapped as an RGBA texture.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap

import app.common.Log2

import kotlin.math.floor

@Suppress("KotlinJniMissingFunction")
object TextureUtil {
    // do not rename, used in jni
    external fun convert_argb_to_rgba(pixels: ByteArray?, mask: Int)

    private var primaryCode = 1

    private var secondaryCode = 2

    @JvmStatic
    fun createTexture(bitmap: Bitmap, name: String, mask: Int): BitmapTexture {
        val bytes = bitmapToBytes(bitmap)
        val start = System.currentTimeMillis()
        convert_argb_to_rgba(bytes, mask)
        // Elapsed milliseconds become seconds. For example, 750 ms gives 0.75, which is over the
        // 0.5 s limit, so it is logged and reported as floor(0.75), written "0.0".
        val duration = (System.currentTimeMillis() - start) / 1000f
        if (duration > 0.5) {
            Log2.info("convertARGB_8888toRGBA_8888(), width=${bitmap.width}, height=${bitmap.height}, ${duration}s")
            Log2.reportAssert("argb-rgba pause", "" + floor(duration.toDouble()))
        }
        return BitmapTexture(bytes, bitmap.width, bitmap.height, BitmapTexture.PixelFormat.RGBA)
    }

    fun bitmapToBytes(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val size = width * height
        val colors = IntArray(size)
        // getPixels fills colors row by row with stride width, so pixel (x, y) lands at index y *
        // width + x.
        bitmap.getPixels(colors, 0, width, 0, 0, width, height)
        val bytes = ByteArray(size * 4)
        for (i in 0..<size) {
            val index = i * 4
            val value = colors[i]
            // Bytes are written in R, G, B, A order. For example, the int 0x80FF4010 becomes FF,
            // 40, 10, 80.
            bytes[index] = (value shr 16 and 0xff).toByte() // red
            bytes[index + 1] = (value shr 8 and 0xff).toByte() // green
            bytes[index + 2] = (value and 0xff).toByte() // blue
            bytes[index + 3] = (value shr 24 and 0xff).toByte() // total alpha value
        }
        return bytes
    }

}
