package wind

import app.sound.DelayTimer
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import kotlin.math.max
import kotlin.math.min

/**
 * A wind speed (m/s, signed like the target) that follows a target with gusts. While playing, a
 * gust is drawn from the gust range, scaled by the gust factor, every one to four seconds, and
 * the current speed eases toward target + gust, closing 1/smoothness of the gap each tick.
 * [onChange] fires when the current speed changes.
 */
class WindGenerator {
    class WindRange(@JvmField val min: Float, @JvmField val max: Float)

    @JvmField
    val onChange = Signal<Any?>()

    private var targetSpeed = 0f
    private var currentSpeed = 0f
    private var gust = 0f
    private var gustFactor = 1f
    private var gustRange = WindRange(0f, 0f)
    private var maxSpeed = Float.NaN
    private var smoothness = 1f
    private var gustLeftMs = 0L
    private val timer = DelayTimer(TICK_MS)
    private val onTick = EventListener<Event> { tick() }

    init {
        timer.onTick.add(onTick)
    }

    fun setTargetSpeed(value: Float) {
        targetSpeed = value
    }

    fun getCurrentSpeed(): Float = currentSpeed

    fun setGustFactor(value: Float) {
        gustFactor = value
    }

    fun setGustRange(range: WindRange) {
        gustRange = range
    }

    /**
     * The current speed stays within -value..value; NaN for no limit.
     */
    fun setMaxSpeed(value: Float) {
        maxSpeed = value
    }

    fun setSmoothness(value: Float) {
        smoothness = max(1f, value)
    }

    fun isPlaying(): Boolean = timer.isRunning()

    fun setPlaying(value: Boolean) {
        if (value == isPlaying()) return
        if (value) timer.start() else timer.stop()
    }

    fun dispose() {
        timer.onTick.remove(onTick)
        timer.dispose()
    }

    private fun tick() {
        gustLeftMs -= TICK_MS
        if (gustLeftMs <= 0) {
            val range = gustRange
            val value = (range.min + RandomSource.nextFloat() * (range.max - range.min)) * gustFactor
            // A gust blows the way the wind does.
            gust = if (targetSpeed < 0) -value else value
            gustLeftMs = (1000 + RandomSource.nextFloat() * 3000).toLong()
        }
        var value = targetSpeed + gust
        if (!maxSpeed.isNaN()) value = max(-maxSpeed, min(maxSpeed, value))
        val speed = currentSpeed + (value - currentSpeed) / smoothness
        if (speed == currentSpeed) return
        currentSpeed = speed
        onChange.dispatch(null)
    }

    companion object {
        private const val TICK_MS = 33L
    }
}
