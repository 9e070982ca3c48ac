/*
 * Turns a drag gesture into a decaying stream of scroll distances. onDragStart and onDragMove
 * record timestamped positions along one axis in dragQueue. startInertia derives a velocity from
 * the samples of the last 150 ms, clamps it, and starts a 16 ms timer. Each tick replays as many
 * 60 fps frames as the elapsed time covers, dispatching an InertiaEvent with the per-frame
 * distance and multiplying velocity by 0.95 until it drops below minVelocity.
 */
package ui.scroll

import app.common.App
import app.sound.DelayTimer
import app.state.Devices
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import kotlin.math.abs
import kotlin.math.roundToInt

class DragInertia {

    val dispatcher = Signal<InertiaEvent>()

    private val ticker = DelayTimer(16).apply { event.addLambda(this@DragInertia::tick) }
    private var orientation: Int? = 2
    private val minVelocity = 0.0001f
    private val maxVelocity = 0.1f
    private var lastTime = -1L
    private var velocity = 0f
    private var dragQueue: ArrayList<TimedPoint>? = null
    private var vertical = true

    private fun tick(event: Event) {
        val time = App.currentTime()
        val deltaTime = time - lastTime
        lastTime = time
        // duration of one 60 fps frame in milliseconds
        val dt = 1000 / 60f
        // Example: 40 ms since the last tick gives 40 / 16.67 ≈ 2.4, which rounds to 2 frames; a
        // very short gap can round to 0, and then nothing is dispatched.
        val n = (deltaTime / dt).roundToInt()
        for (i in 0..<n) {
            // Velocity is kept per density unit per millisecond, so it is multiplied back by
            // density and by the frame time.
            val d = velocity * Devices.density() * dt
            velocity *= 0.95f
            if (abs(velocity) < minVelocity) {
                ticker.stop()
                return
            }
            val e = InertiaEvent(d)
            dispatcher.dispatch(e)
        }
    }

    fun init() {
        ticker.event.removeLambda(::tick)
        ticker.stop()
    }

    fun computeVelocity(): Float {
        val time = App.currentTime()
        var deltaX: Long
        var deltaTime: Long
        var q = checkNotNull(dragQueue)
        // Drops samples older than 150 ms from the front, so that only the recent part of the drag
        // counts.
        do {
            if (q.size == 0) {
                break
            }
            val dt = time - q[0].time
            if (dt < 150L) {
                break
            }
            q.removeAt(0)
        } while (true)
        if(q.size == 0) return 0f
        deltaTime = 0L
        deltaX = 0L
        for (u in q) {
            deltaX += u.deltaX.toLong()
            deltaTime += u.deltaTime.toLong()
        }
        // Less than 20 ms of recorded movement counts as no fling.
        if (deltaTime < 20){
            return 0f
        }
        return deltaX / Devices.density() / deltaTime
    }

    fun setOrientation(value: Int?) {
        if(orientation == value) return
        orientation = value
        // Only the value 1 selects horizontal tracking; null or any other value keeps it vertical.
        vertical = value == null || value != 1
    }

    fun startInertia() {
        dragQueue ?: return
        velocity = computeVelocity()
        // Speed is capped to maxVelocity in both directions.
        if(velocity > maxVelocity) {
            velocity = maxVelocity
        } else if(velocity < -maxVelocity) {
            velocity = -maxVelocity
        }
        lastTime = App.currentTime()
        ticker.start()
    }

    fun stopInertia() {
        velocity = 0f
        ticker.stop()
    }

    fun onDragStart(e: PixiEvent) {
        // In vertical mode x and y are swapped, so point.x always holds the axis being tracked.
        val point = PointF2(if(vertical) e.getY() else e.getX(), if(vertical) e.getX() else e.getY())
        val time = App.currentTime()
        var queue = ArrayList<TimedPoint>()
        queue.add(TimedPoint(time, point))
        dragQueue = queue
    }

    fun onDragMove(e: PixiEvent) {
        var queue = dragQueue ?: return
        val time = App.currentTime()
        val point = PointF2(if(vertical) e.getY() else e.getX(), if(vertical) e.getX() else e.getY())
        val tp = TimedPoint(time, point)
        // Each delta is measured against the previous sample, while the first sample keeps deltaX
        // and deltaTime at zero.
        val last = queue[queue.size - 1]
        tp.deltaX = point.x - last.point.x
        tp.deltaTime = (time - last.time).toFloat()
        queue.add(tp)
    }

    fun onAttach() {
    }

    fun onDetach() {
    }


    class InertiaEvent(val velocity: Float): Event("inertia")
}
