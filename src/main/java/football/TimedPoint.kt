/*
 * Pairs a drag position with the millisecond time it was recorded.
 */
package football

import rs.lib.mp.pixi.PointF2

class TimedPoint(private var time: Long, private var point: PointF2) {
    fun getTime() = time
    fun getPoint() = point
}
