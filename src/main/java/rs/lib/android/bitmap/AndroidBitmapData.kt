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
        val buffer = ByteBuffer.allocate(bitmap.width * bitmap.height * 4)
        bitmap.copyPixelsToBuffer(buffer)
        width = bitmap.width
        height = bitmap.height
        components = 4
        pixelData = buffer.array()
        bitmap.recycle()
    }

    override fun create(): AbstractBitmapData = AndroidBitmapData()

    override fun copy(): AndroidBitmapData = super.copy() as AndroidBitmapData

    override fun toGrayscale(channel: Int): AndroidBitmapData = super.toGrayscale(channel) as AndroidBitmapData
}
