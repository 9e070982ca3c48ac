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

    /** The pixel bytes, one a pixel for a one-channel mask. */
    val pixels: ByteArray?
        get() = pixelData

    val channels: Int
        get() = components

    /** [FORMAT_GRAYSCALE] for one channel, else [FORMAT_RGBA]. */
    val format: Int
        get() = if (components == 1) FORMAT_GRAYSCALE else FORMAT_RGBA

    var isRecycled = false
        private set

    /**
     * The colour (0xRRGGBB) of the fully transparent pixels; setting it paints them with it.
     */
    var fillColor: Long = 0xFFFFFFL
        set(value) {
            field = value
            val p = pixelData ?: return
            if (components != 4) return
            val r = (value shr 16 and 0xFF).toByte()
            val g = (value shr 8 and 0xFF).toByte()
            val b = (value and 0xFF).toByte()
            for (i in 0 until width * height) {
                val o = i * 4
                if (p[o + 3] != 0.toByte()) continue
                p[o] = r
                p[o + 1] = g
                p[o + 2] = b
            }
        }

    protected abstract fun create(): AbstractBitmapData

    fun setSize(newWidth: Int, newHeight: Int, filter: Int) {
        resize(newWidth, newHeight, filter)
    }

    /**
     * Scales the bitmap down, keeping its aspect, so that its longer side is at most maxSize.
     */
    fun limitSize(maxSize: Int) {
        val longer = maxOf(width, height)
        if (longer <= maxSize || longer == 0) return
        resize(maxOf(1, width * maxSize / longer), maxOf(1, height * maxSize / longer), 1)
    }

    fun recycle() {
        pixelData = null
        isRecycled = true
    }

    open fun copy(): AbstractBitmapData {
        val result = create()
        result.width = width
        result.height = height
        result.components = components
        result.pixelData = pixelData?.copyOf()
        return result
    }

    /**
     * A one-channel copy of the given channel.
     */
    open fun toGrayscale(channel: Int): AbstractBitmapData {
        val result = create()
        result.width = width
        result.height = height
        result.components = 1
        val src = pixelData
        if (src != null) {
            val c = components
            val ch = minOf(channel, c - 1)
            result.pixelData = ByteArray(width * height) { src[it * c + ch] }
        }
        return result
    }

    /**
     * A one-channel mask of this bitmap: its alpha, or its only channel.
     */
    fun snapshot(): AbstractBitmapData = toGrayscale(if (components == 4) 3 else 0)

    /**
     * Clears the colour channels, keeping the alpha: what stays is the mask.
     */
    fun clear() {
        val p = pixelData ?: return
        if (components != 4) return
        for (i in 0 until width * height) {
            p[i * 4] = 0
            p[i * 4 + 1] = 0
            p[i * 4 + 2] = 0
        }
    }

    /**
     * Multiplies this bitmap's channel dstChannel by the mask's channel srcChannel; the mask has
     * this bitmap's size.
     */
    fun blend(mask: AbstractBitmapData, srcChannel: Int, dstChannel: Int) {
        val dst = pixelData ?: return
        val src = mask.pixelData ?: return
        if (mask.width != width || mask.height != height) return
        val sc = mask.components
        val s = minOf(srcChannel, sc - 1)
        val d = minOf(dstChannel, components - 1)
        for (i in 0 until width * height) {
            val o = i * components + d
            dst[o] = ((dst[o].toInt() and 0xFF) * (src[i * sc + s].toInt() and 0xFF) / 255).toByte()
        }
    }

    /**
     * Box-blurs every channel passes times with the given radius (three passes come close to a
     * Gaussian). The scale at which the native library blurs is not used: this blurs at full size.
     */
    fun blur(radius: Int, scale: Float, passes: Int) {
        if (radius <= 0) return
        repeat(passes) {
            boxBlur(radius, true)
            boxBlur(radius, false)
        }
    }

    /**
     * Spreads the picture by radius pixels around its edges (one blur pass), under a copy drawn
     * over it.
     */
    fun outline(radius: Float) {
        blur(kotlin.math.ceil(radius).toInt(), 1f, 1)
    }

    /**
     * Draws src over this bitmap by src's alpha; mode 1 is plain alpha blending.
     */
    fun drawOver(src: AbstractBitmapData, mode: Int) {
        val dst = pixelData ?: return
        val s = src.pixelData ?: return
        if (src.width != width || src.height != height || components != 4 || src.components != 4) return
        for (i in 0 until width * height) {
            val o = i * 4
            val a = s[o + 3].toInt() and 0xFF
            for (c in 0..3) {
                val sv = s[o + c].toInt() and 0xFF
                val dv = dst[o + c].toInt() and 0xFF
                dst[o + c] = if (c == 3) (a + dv * (255 - a) / 255).toByte() else ((sv * a + dv * (255 - a)) / 255).toByte()
            }
        }
    }

    private fun boxBlur(radius: Int, horizontal: Boolean) {
        val p = pixelData ?: return
        val c = components
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (ch in 0 until c) {
                for (k in 0 until length) {
                    line[k] = p[index(l, k, horizontal) * c + ch].toInt() and 0xFF
                }
                var sum = 0
                for (k in -radius..radius) sum += line[k.coerceIn(0, length - 1)]
                val n = 2 * radius + 1
                for (k in 0 until length) {
                    p[index(l, k, horizontal) * c + ch] = (sum / n).toByte()
                    sum += line[(k + radius + 1).coerceAtMost(length - 1)] - line[(k - radius).coerceAtLeast(0)]
                }
            }
        }
    }

    private fun index(line: Int, k: Int, horizontal: Boolean): Int = if (horizontal) line * width + k else k * width + line

    companion object {
        const val FORMAT_RGBA = 1
        const val FORMAT_GRAYSCALE = 5
    }
}
