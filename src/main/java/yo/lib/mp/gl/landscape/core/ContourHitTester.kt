/*
 * Reports whether a point lies under a polyline given as points in increasing x order: the line's
 * y is interpolated at the target's x, and any segment with a smaller y there gives true.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.PointF2

class ContourHitTester(private val points: Array<PointF2>) {
    fun isBelow(target: PointF2): Boolean {
        val length = points.size
        var previous: PointF2? = null
        for (i in 0 until length) {
            val p = points[i]
            if (previous != null && target.x >= previous.x && target.x <= p.x) {
                // Linear interpolation: with a segment from (0,10) to (10,20) and target x 5, y is
                // 15.
                val y = previous.y + (target.x - previous.x) * (p.y - previous.y) / (p.x - previous.x)
                if (target.y > y) {
                    return true
                }
            }
            previous = p
        }
        return false
    }
}
