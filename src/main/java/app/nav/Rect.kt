package app.nav

import rs.lib.mp.pixi.PointF2
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * A stretch from one point to another: a plane's path across the sky.
 */
class Rect(x1: Float, y1: Float, x2: Float, y2: Float) {
    val from = PointF2(x1, y1)
    val to = PointF2(x2, y2)

    fun setFrom(x: Float, y: Float) {
        from.set(x, y)
    }

    fun setTo(x: Float, y: Float) {
        to.set(x, y)
    }

    fun dx(): Float = to.x - from.x

    fun dy(): Float = to.y - from.y

    /**
     * The length from start to end.
     */
    fun dz(): Float = sqrt(dx() * dx() + dy() * dy())

    /**
     * The direction from start to end in degrees, -180..180, 0 along x.
     */
    fun angle(): Float = Math.toDegrees(atan2(dy().toDouble(), dx().toDouble())).toFloat()
}
