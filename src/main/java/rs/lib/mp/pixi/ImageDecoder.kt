/*
 * Provides a single entry point that decodes encoded image bytes into Android bitmap data,
 * optionally subsampled by sampleSize.
 */
package rs.lib.mp.pixi

import bitmap.AbstractBitmapData
import rs.lib.android.bitmap.AndroidBitmapData

/**
 * Decodes image file data into an AbstractBitmapData.
 */
object ImageDecoder {
    fun decodeBitmap(fileData: ByteArray, sampleSize: Int = 1): AbstractBitmapData {
        val bitmapData = AndroidBitmapData()
        bitmapData.decode(fileData, sampleSize)
        return bitmapData
    }
}
