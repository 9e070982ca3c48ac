package app.util

import app.gl.Vector2
import kotlin.math.cos
import kotlin.math.PI

/**
 * Easing curves and clamps for animation progress, where 0 is the start and 1 the end.
 */
object EasingFunctions {

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /**
     * Where value stands between start and end, clamped to [0, 1]; end may be below start.
     */
    @JvmStatic
    fun progress(start: Float, end: Float, value: Float): Float {
        if (start == end) return if (value < start) 0f else 1f
        return clamp((value - start) / (end - start), 0f, 1f)
    }

    /**
     * Slow at both ends (a half cosine); t is clamped to [0, 1].
     */
    @JvmStatic
    fun ease(t: Float): Float = ((1 - cos(PI * clamp(t, 0f, 1f))) / 2).toFloat()

    /** The curve over where value stands between start and end (see progress). */
    @JvmStatic
    fun ease(value: Float, start: Float, end: Float): Float = ease(progress(start, end, value))

    @JvmStatic
    fun easeInOut(t: Float): Float = ease(t)

    /**
     * Where value stands between min and max, clamped to [0, 1] (see progress).
     */
    @JvmStatic
    fun normalize(value: Float, min: Float, max: Float): Float = progress(min, max, value)

    /**
     * A cubic Bezier timing curve from (0, 0) to (1, 1) with control points p1 and p2, as CSS's
     * cubic-bezier: the curve's y where its x is t (clamped to [0, 1]).
     */
    @JvmStatic
    fun cubicBezier(p1: Vector2, p2: Vector2, t: Float): Float {
        val x = clamp(t, 0f, 1f)
        var lo = 0f
        var hi = 1f
        var s = x
        // x grows with s for control x in [0, 1], so bisection finds the curve parameter.
        for (i in 0 until 30) {
            s = (lo + hi) / 2
            if (bezier(p1.x, p2.x, s) < x) lo = s else hi = s
        }
        return bezier(p1.y, p2.y, s)
    }

    private fun bezier(c1: Float, c2: Float, s: Float): Float {
        val u = 1 - s
        return 3 * u * u * s * c1 + 3 * u * s * s * c2 + s * s * s
    }

    /**
     * Brings value into [0, period), e.g. wrap(1.25, 1) gives 0.25 and wrap(-0.25, 1) gives 0.75.
     */
    @JvmStatic
    fun wrap(value: Float, period: Float): Float {
        val r = value % period
        return if (r < 0) r + period else r
    }

    /**
     * The largest power of two not above value, at least 1: 3 gives 2, 0 gives 1.
     */
    @JvmStatic
    fun toPowerOfTwo(value: Int): Int = roundToPowerOfTwo(value, false)

    /**
     * A power of two next to value, at least 1: the next one up when up is true (5 gives 8), else
     * the one below (5 gives 4).
     */
    @JvmStatic
    fun roundToPowerOfTwo(value: Int, up: Boolean): Int {
        if (value <= 1) return 1
        val below = Integer.highestOneBit(value)
        return if (up && below != value) below shl 1 else below
    }
}
