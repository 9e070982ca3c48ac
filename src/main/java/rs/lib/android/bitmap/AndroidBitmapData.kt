package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import bitmap.AbstractBitmapData
import java.nio.ByteBuffer

/**
 * Image file data decoded by Android's BitmapFactory into RGBA bytes.
 */
class AndroidBitmapData : AbstractBitmapData() {

    /**
     * Decodes PNG, JPEG or WebP data; sampleSize above 1 decodes a smaller image. Data that does
     * not decode leaves the size at 0 and no pixels.
     */
    fun decode(fileData: ByteArray, sampleSize: Int = 1) {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size, options) ?: return
        read(bitmap)
        bitmap.recycle()
    }

    /**
     * Takes the pixels of a bitmap, as ARGB_8888's RGBA bytes (premultiplied by alpha).
     */
    fun read(source: Bitmap) {
        val bitmap = if (source.config == Bitmap.Config.ARGB_8888) source else source.copy(Bitmap.Config.ARGB_8888, false)
        val buffer = ByteBuffer.allocate(bitmap.width * bitmap.height * 4)
        bitmap.copyPixelsToBuffer(buffer)
        width = bitmap.width
        height = bitmap.height
        components = 4
        pixelData = buffer.array()
    }

    /**
     * The pixels as a new ARGB_8888 bitmap, the reverse of read.
     */
    fun toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixelData!!))
        return bitmap
    }

    override fun create(): AbstractBitmapData = AndroidBitmapData()

    override fun copy(): AndroidBitmapData = super.copy() as AndroidBitmapData

    override fun toGrayscale(channel: Int): AndroidBitmapData = super.toGrayscale(channel) as AndroidBitmapData
}
