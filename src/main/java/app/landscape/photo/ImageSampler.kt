/*
 * Declares file access for a subclass to supply, plus two sample-size helpers. Both helpers read
 * the file's header through the platform image codec and return 1 when the bytes or the header
 * can't be read.
 */
package app.landscape.photo

import app.common.PlatformServices
import app.util.EasingFunctions
import util.NumberUtils

abstract class ImageSampler {

    abstract fun readBytes(fileName: String): ByteArray?

    abstract fun exists2(fileName: String): Boolean

    /** Deletes the file read last, when it is broken. */
    abstract fun deleteLastFile()

    abstract fun close()

    fun getSampleSize(fileName: String): Int {
        val data = readBytes(fileName) ?: return 1
        val sizes = intArrayOf(0, 0, 0)
        if (!PlatformServices.instance.imageCodec.getBasicInfo(data, sizes)) return 1
        // The divisor is always 1920, whatever the target. For example, a width of 4000 gives
        // 2.08, which is floored to 2 before toPowerOfTwo, and the result is capped at 16.
        val scaleFactor = sizes[0].toFloat() / Math.max(1080, 1920)
        return Math.min(EasingFunctions.toPowerOfTwo(Math.floor(scaleFactor.toDouble()).toInt()), 16)
    }

    fun calculateSampleSize(fileName: String, targetWidth: Int, targetHeight: Int): Int {
        val data = readBytes(fileName) ?: return 1
        val sizes = intArrayOf(0, 0, 0)
        if (!PlatformServices.instance.imageCodec.getBasicInfo(data, sizes)) return 1
        if (sizes[1] < targetHeight || sizes[0] < targetWidth) return 1
        val ratio = sizes[0].toFloat() / targetWidth
        return EasingFunctions.roundToPowerOfTwo(NumberUtils.roundToInt(ratio), false)
    }
}
