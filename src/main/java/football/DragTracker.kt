/*
 * Follows the dragged foot: onDrag stores each position with its time in milliseconds, moves the
 * sprite there and recomputes velocity from the last 150 ms of points. It exposes x, y, radius and
 * velocity for a collision check to read.
 */
package football

import app.common.App
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.TextureSprite

class DragTracker(private val game: FootballScreen, val view: TextureSprite) {

    @JvmField
    var radius = 0f
    var x = 0f
        private set
    var y = 0f
        private set
    var isEnabled = true
    val velocity = PointF2()
    private val dragQueue = ArrayList<TimedPoint>()

    /**
     * Averages consecutive moves over their total time; an empty queue, a single point or under 20
     * ms of movement gives zero velocity.
     */
    private fun computeVelocity() {
        val t = App.currentTimeMillis()
        while (dragQueue.size != 0) {
            val point = dragQueue[0]
            if (t - point.getTime() < 150L) break
            dragQueue.removeAt(0)
        }
        var timeTotal = 0L
        var dx = 0f
        var dy = 0f
        var b: TimedPoint? = null
        if (dragQueue.size != 0) {
            val queueSize = dragQueue.size
            for (i in 0 until queueSize) {
                val b1 = dragQueue[i]
                if (b != null) {
                    dx += b1.getPoint().x - b.getPoint().x
                    dy += b1.getPoint().y - b.getPoint().y
                    timeTotal += b1.getTime() - b.getTime()
                }
                b = b1
            }

            // not enough time has passed between moves
            if (timeTotal < 20L) {
                velocity.x = 0f
                velocity.y = 0f
                return
            }

            dx /= timeTotal
            dy /= timeTotal
        }
        // Turns units per millisecond into Ball's velocity units by inverting its 200 times scale
        // per second step, e.g. scale 1 and 100 units over 50 ms give 10.
        val s = 1000 / (200f * game.scale)
        velocity.x = dx * s
        velocity.y = dy * s
    }

    fun onDrag(x: Float, y: Float) {
        this.x = x
        this.y = y
        val t = App.currentTimeMillis()
        val point = TimedPoint(t, PointF2(x, y))
        dragQueue.add(point)
        view.x = x
        view.y = y
        computeVelocity()
    }

}
