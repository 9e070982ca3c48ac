package wind

import app.random.RandomUtil
import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * A gusting wind speed: the current speed is the target speed plus a gust that rises to a random
 * strength (from the gust range, times the gust factor) and falls back, one gust after another,
 * blowing the way the target wind blows. It steps on its own timer while playing and dispatches
 * onChange after each step that changes the speed.
 */
class WindGenerator {
    class WindRange(val min: Float, val max: Float)

    val onChange = Signal<Any?>()

    private var maxSpeed = Float.NaN
    private var targetSpeed = 0f
    private var gustFactor = 0f
    private var gustRange = WindRange(0f, 0f)
    private var gust = 0f
    private var gustTarget = 0f
    private var currentSpeed = 0f
    private var playing = false
    private val timer = DelayTimer(TICK_MS)

    private val onTick = EventListener<Event> { step() }

    init {
        timer.onTick.addListener(onTick)
    }

    fun setMaxSpeed(value: Float) {
        maxSpeed = value
        currentSpeed = clamp(targetSpeed + gust)
    }

    fun setTargetSpeed(value: Float) {
        targetSpeed = value
        currentSpeed = clamp(targetSpeed + gust)
    }

    fun setGustFactor(value: Float) {
        gustFactor = value
    }

    fun setGustRange(value: WindRange) {
        gustRange = value
    }

    fun getCurrentSpeed(): Float = currentSpeed

    fun isPlaying(): Boolean = playing

    fun setPlaying(value: Boolean) {
        if (playing == value) return
        playing = value
        if (value) timer.start() else timer.stop()
    }

    fun dispose() {
        timer.onTick.removeListener(onTick)
        timer.stop()
    }

    private fun clamp(speed: Float): Float {
        if (maxSpeed.isNaN()) return speed
        return max(-maxSpeed, min(maxSpeed, speed))
    }

    private fun step() {
        // A gust rises to its strength, then the wind calms back to the target before the next.
        if (abs(gust - gustTarget) < GUST_EPSILON) {
            gustTarget = if (gustTarget == 0f) {
                RandomUtil.randomBetween(gustRange.min, gustRange.max) * gustFactor * sign(targetSpeed)
            } else 0f
        }
        gust += (gustTarget - gust) * GUST_EASE
        val speed = clamp(targetSpeed + gust)
        if (speed == currentSpeed) return
        currentSpeed = speed
        onChange.dispatch(null)
    }

    private companion object {
        const val TICK_MS = 100L
        const val GUST_EASE = 0.15f
        const val GUST_EPSILON = 0.01f
    }
}
