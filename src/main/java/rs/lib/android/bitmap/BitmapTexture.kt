/*
 * Wraps raw pixel bytes as a ByteMask texture with a width, a height and a bytes-per-pixel count.
 * Data passed to loadData is decoded through BitmapFactory into 4-byte pixels when isHeifData
 * accepts it. Anything else goes to ByteMask.loadData together with its offset.
 */
package rs.lib.android.bitmap

import android.graphics.BitmapFactory

import app.common.Log2

import texture.ByteMask

class BitmapTexture : ByteMask {
    @Suppress("unused")
    enum class PixelFormat {
        GRAYSCALE,
        RGBA
    }

    constructor(data: ByteArray?, width: Int, height: Int, pixelFormat: PixelFormat) {
        this.bytes = data
        this.width = width
        this.height = height
        // GRAYSCALE gives 1 byte per pixel and RGBA gives 4.
        bytesPerPixel = if (pixelFormat == PixelFormat.GRAYSCALE) 1 else 4
    }

    @Suppress("unused")
    constructor() : this(null, 0, 0, PixelFormat.RGBA)

    override fun loadData(fileData: ByteArray, offset: Int) {
        // HEIF data is decoded through BitmapFactory and the offset is ignored. Any other data
        // goes to ByteMask with the offset.
        val isHeifData = isHeifData(fileData)
        if (isHeifData) {
            try {
                val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
                    ?: return
                bytes = TextureUtil.bitmapToBytes(bitmap)
                TextureUtil.convert_argb_to_rgba(bytes, 0xffffff)
                width = bitmap.width
                height = bitmap.height
                channelCount = 4
                bytesPerPixel = 4
                // The pixels have already been copied into bytes, so the bitmap can be recycled
                // here.
                bitmap.recycle()
            } catch (e: IllegalArgumentException) {
                // A decode error is only logged, and the texture keeps whatever data it had
                // before.
                Log2.logSevere("BitmapFactory.decodeByteArray() failed on HIEF file data")
            }
        } else {
            super.loadData(fileData, offset)
        }
    }
}
