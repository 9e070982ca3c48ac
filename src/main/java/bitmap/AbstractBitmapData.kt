package bitmap

/**
 * Decoded image pixels on the CPU, row after row, components bytes a pixel; the source a texture
 * uploads from.
 */
abstract class AbstractBitmapData {
    var width = 0
        protected set
    var height = 0
        protected set
    var components = 4
        protected set
    var pixelData: ByteArray? = null
        protected set

    /**
     * Scales the pixels to the new size by nearest neighbour; filter is kept for callers that ask
     * for smoothing, which this does not do.
     */
    fun resize(newWidth: Int, newHeight: Int, filter: Int) {
        val src = pixelData ?: return
        if (newWidth == width && newHeight == height) return
        val c = components
        val dst = ByteArray(newWidth * newHeight * c)
        for (y in 0 until newHeight) {
            val sy = y * height / newHeight
            for (x in 0 until newWidth) {
                val sx = x * width / newWidth
                System.arraycopy(src, (sy * width + sx) * c, dst, (y * newWidth + x) * c, c)
            }
        }
        pixelData = dst
        width = newWidth
        height = newHeight
    }
}
