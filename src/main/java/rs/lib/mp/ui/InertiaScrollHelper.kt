package rs.lib.mp.ui

import app.common.App
import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiEvent
import kotlin.math.abs

/**
 * Keeps a horizontal drag going after the finger lifts: it follows the finger's speed while it
 * drags, and after release sends a scroll delta every frame, slowing down until it stops.
 */
class InertiaScrollHelper {
    class InertiaEvent(val delta: Float) : Event("inertia")

    val events = Signal<InertiaEvent>()

    private var lastX = 0f
    private var lastTimeMs = 0L

    /**
     * Pixels a millisecond, smoothed over the last moves.
     */
    private var velocity = 0f

    private val timer = DelayTimer(FRAME_MS)

    init {
        timer.onTick.add { onFrame() }
    }

    fun onTouchDown(e: PixiEvent) {
        stop()
        velocity = 0f
        lastX = e.getX()
        lastTimeMs = App.timeMs()
    }

    fun onDragMove(e: PixiEvent) {
        val now = App.timeMs()
        val dt = (now - lastTimeMs).coerceAtLeast(1L)
        val v = (e.getX() - lastX) / dt
        velocity = if (velocity == 0f) v else velocity * 0.5f + v * 0.5f
        lastX = e.getX()
        lastTimeMs = now
    }

    /**
     * A finger that rested before lifting leaves no speed.
     */
    fun onTouchUp() {
        if (App.timeMs() - lastTimeMs > REST_MS) velocity = 0f
    }

    /**
     * Starts the glide with the speed of the last moves.
     */
    fun release() {
        if (abs(velocity) < MIN_VELOCITY) {
            velocity = 0f
            return
        }
        timer.start()
    }

    fun stop() {
        timer.stop()
    }

    fun reset() {
        stop()
        velocity = 0f
    }

    fun dispose() {
        timer.dispose()
        events.removeAll()
    }

    private fun onFrame() {
        velocity *= FRICTION
        if (abs(velocity) < MIN_VELOCITY) {
            reset()
            return
        }
        events.dispatch(InertiaEvent(velocity * FRAME_MS))
    }

    companion object {
        private const val FRAME_MS = 16L
        private const val REST_MS = 100L
        private const val FRICTION = 0.92f
        private const val MIN_VELOCITY = 0.02f
    }
}
