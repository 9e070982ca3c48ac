package gradient

import color.SunlightSample

/**
 * Reads colour gradients given as stops sorted by position.
 */
object GradientUtils {
    /**
     * The colour and alpha at [position]; before the first stop or past the last one, those of
     * that stop. Returns null for an empty gradient.
     */
    @JvmStatic
    fun interpolateAlpha(points: List<GradientControlPoint>, position: Float, out: SunlightSample?): SunlightSample? {
        if (points.isEmpty()) return null
        val result = out ?: SunlightSample()
        var left = points[0]
        if (position <= left.position) {
            result.color = left.color
            result.alpha = left.alpha
            return result
        }
        for (i in 1 until points.size) {
            val right = points[i]
            if (position <= right.position) {
                val span = right.position - left.position
                val u = if (span == 0f) 1f else (position - left.position) / span
                result.color = mix(left.color, right.color, u)
                result.alpha = left.alpha + (right.alpha - left.alpha) * u
                return result
            }
            left = right
        }
        result.color = left.color
        result.alpha = left.alpha
        return result
    }

    @JvmStatic
    fun pickColor(points: List<GradientControlPoint>, position: Float, out: SunlightSample): SunlightSample? {
        return interpolateAlpha(points, position, out)
    }

    /**
     * Mixes two 0xRRGGBB colours, [u] = 0 giving [c1] and 1 giving [c2].
     */
    @JvmStatic
    fun mix(c1: Int, c2: Int, u: Float): Int {
        val r = ((c1 shr 16) and 0xff) + (((c2 shr 16) and 0xff) - ((c1 shr 16) and 0xff)) * u
        val g = ((c1 shr 8) and 0xff) + (((c2 shr 8) and 0xff) - ((c1 shr 8) and 0xff)) * u
        val b = (c1 and 0xff) + ((c2 and 0xff) - (c1 and 0xff)) * u
        return (r.toInt() shl 16) or (g.toInt() shl 8) or b.toInt()
    }
}
