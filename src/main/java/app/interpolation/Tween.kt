/*
 * start reads the property's current value as the starting point, then a DelayTimer ticking every
 * 16 ms drives onTick. onTick derives progress from the timer's tick count, not from wall time.
 * Animation2's listeners get start, cancel and end callbacks, and both a cancel and a finished run
 * end with onAnimationEnd.
 */
package app.interpolation

import app.common.ValueHolder
import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Moves one float property from its current value to a target over a duration, one step a frame on
 * the thread controller of the thread that made it.
 */
class Tween(private val property: ValueHolder<Float>) : Animation2() {
    private var duration = 300L
    private var interpolator: TimeInterpolator2 = Interpolators.createAccelerateDecelerate()
    private var from = 0f
    private var target = 0f
    private val timer = DelayTimer(FRAME_MS)
    private val tickListener = EventListener<Event> { onTick() }

    init {
        timer.onTick.add(tickListener)
    }

    fun setTarget(value: Float) {
        target = value
    }

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun setInterpolator(value: TimeInterpolator2) {
        interpolator = value
    }

    fun isRunning(): Boolean = running

    override fun start() {
        // Restarting a running tween cancels it first, so its listeners get cancel and end before
        // the new start.
        if (running) cancel()
        from = property.read()
        super.start()
        // Each callback loop iterates a copy of the listeners, so a callback may add or remove
        // listeners.
        listeners?.toList()?.forEach { it.onAnimationStart(this) }
        timer.reset()
        timer.start()
    }

    fun cancel() {
        if (!running) return
        timer.stop()
        super.end()
        listeners?.toList()?.forEach { it.onAnimationCancel(this) }
        listeners?.toList()?.forEach { it.onAnimationEnd(this) }
    }

    private fun onTick() {
        // Example: with 300 ms, tick 10 gives 160/300 ≈ 0.53 and tick 19 gives 304/300, so the
        // last write is exactly the target. A duration of zero or less jumps straight to it.
        val fraction = if (duration <= 0) 1f else (timer.tickCount * FRAME_MS).toFloat() / duration
        if (fraction < 1f) {
            property.write(from + (target - from) * interpolator.getInterpolation(fraction))
            return
        }
        property.write(target)
        timer.stop()
        super.end()
        listeners?.toList()?.forEach { it.onAnimationEnd(this) }
    }

    companion object {
        private const val FRAME_MS = 16L

        /**
         * A tween of the property on the object.
         */
        fun <T> create(ob: T, property: FloatProperty2<T>): Tween = Tween(object : ValueHolder<Float>() {
            override fun read(): Float = property.get(ob)

            override fun write(value: Float) {
                property.set(ob, value)
            }
        })
    }
}
