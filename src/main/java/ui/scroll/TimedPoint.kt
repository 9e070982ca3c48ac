/*
 * One drag sample: a timestamp, a point, and the deltas from the previous sample.
 */
package ui.scroll

import rs.lib.mp.pixi.PointF2

class TimedPoint(val time: Long, val point: PointF2) {
    var deltaX = 0f
    var deltaTime = 0f
}
