/*
 * Rotates one clock hand from a time value: an hour unit turns the hand 30 degrees, and a minute
 * or second unit turns it 6 degrees. A moment change snaps the hand straight to its position. A
 * live update from Clock on a non-hour hand starts a tick animation on the clock's ticker: the
 * hand sweeps from the previous unit to the new one over 200 ms, then wobbles for 400 ms. Both
 * paths share lastValue, which holds the shown unit and is set before the animation starts, so the
 * tick handler reads it as its target.
 */
package yo.lib.gl.town.clock

import app.sound.TimeFormat
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import app.common.App
import app.common.Log2
import kotlin.math.PI
import kotlin.math.sin

class ClockHandle(private val clock: Clock, private val type: String, private val dob: DisplayObject) {

    private var isMotionRunning = false
    private var motionStart = 0L
    /**
     * NaN means nothing has been shown yet, so the first instantMotion always rotates the hand.
     */
    private var lastValue = Float.NaN
    private val onMomentChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val time = clock.moment.getTimeMs()
            instantMotion(time)
        }
    }

    init {
        clock.moment.onChange.add(onMomentChange)
        instantMotion(clock.moment.getTimeMs())
    }

    /**
     * Returns the unit count for this hand type, with minutes and seconds cut to whole numbers;
     * any other type gives 0.
     */
    private fun getRealValue(time: Long): Float {
        if (type == TYPE_HOUR) {
            return TimeFormat.getHours(time).toFloat()
        } else if (type == TYPE_MINUTE) {
            return TimeFormat.getMinutes(time).toInt().toFloat()
        } else if (type == TYPE_SECOND) {
            return TimeFormat.getSeconds(time).toInt().toFloat()
        }
        return 0f
    }

    private fun instantMotion(time: Long) {
        val realValue = getRealValue(time)
        // An unchanged unit leaves the rotation untouched, so a wobble in progress is not
        // disturbed by repeated equal times.
        if (!lastValue.isNaN() && realValue == lastValue) return
        lastValue = realValue
        // For example, minute 15 gives 15 * 6 = 90 degrees, which is converted to radians for
        // setRotation.
        dob.setRotation((realValue * degreesInType.getValue(type) * PI / 180).toFloat())
    }

    private fun startMotion() {
        if (isMotionRunning) {
            Log2.log("ClockHandle.startMotion(), alread running")
            return
        }

        isMotionRunning = true
        motionStart = System.currentTimeMillis()
        clock.ticker.onTick.add(tick)
    }

    // Moves the hand one step forward, then lets it wobble with a fading swing
    private val tick = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val dt = App.currentTimeMillis() - motionStart
            var t = dt.toFloat()
            var weight: Float
            var angle: Float
            // Past 200 ms the hand holds its target and swings around it: t restarts from zero,
            // weight runs from 0 to 1 over 400 ms, and the offset sin(weight * 4π) * (1 - weight)
            // * 2 degrees fades out.
            if (t > MOTION_PERIOD) {
                t -= MOTION_PERIOD.toFloat()
                weight = t / MOTION_EASING_TIME
                angle = degreesInType.getValue(type) * lastValue
                val weight2: Float = weight
                // For example, 50 ms into the wobble gives weight 0.125, sin(0.5π) = 1, so the
                // hand sits 1 * 0.875 * 2 = 1.75 degrees past its target.
                angle = (angle + sin(weight * PI * MOTION_EASING_ITERATIONS) * (1 - weight2) * MOTION_EASING_AMP).toFloat()
                dob.setRotation((angle * PI / 180).toFloat())
                // The handler removes itself 600 ms after the start, which ends the animation.
                if (t >= MOTION_EASING_TIME) {
                    isMotionRunning = false
                    clock.ticker.onTick.remove(this)
                }
            } else {
                // In the first 200 ms the hand moves linearly from the previous unit; for a minute
                // hand going to 10 at t = 100, the angle is 6 * 9 + 6 * 0.5 = 57 degrees.
                weight = t / MOTION_PERIOD
                angle = degreesInType.getValue(type) * (lastValue - 1)
                angle += degreesInType.getValue(type) * weight
                dob.setRotation((angle * PI / 180).toFloat())
            }
        }
    }

    fun dispose() {
        clock.moment.onChange.remove(onMomentChange)
        if (isMotionRunning) {
            isMotionRunning = false
            clock.ticker.onTick.remove(tick)
        }
    }

    /**
     * Called by Clock once per new minute. A running animation is cut short and the hand snaps
     * into place. The hour hand always snaps. Other hands animate only when their unit has
     * changed.
     */
    fun liveSecond(time: Long) {
        if (isMotionRunning) {
            isMotionRunning = false
            clock.ticker.onTick.remove(tick)
            instantMotion(time)
        } else if (type === TYPE_HOUR) {
            instantMotion(time)
        } else {
            val realValue = getRealValue(time)
            if (!lastValue.isNaN() && realValue == lastValue) {
                return
            }
            lastValue = realValue
            startMotion()
        }
    }

    companion object {
        const val TYPE_HOUR = "hours"
        const val TYPE_MINUTE = "minutes"
        const val TYPE_SECOND = "seconds"

        /**
         * Degrees per unit: 360 / 60 = 6 for minutes and seconds, 360 / 12 = 30 for hours.
         */
        private val degreesInType = LinkedHashMap<String, Int>()

        /**
         * Sweep and wobble durations in milliseconds; the wobble makes 2 full sine cycles with a
         * peak of 2 degrees.
         */
        private const val MOTION_PERIOD = 200
        private const val MOTION_EASING_TIME = 400
        private const val MOTION_EASING_ITERATIONS = 4
        private const val MOTION_EASING_AMP = 2

        init {
            degreesInType[TYPE_MINUTE] = 6
            degreesInType[TYPE_HOUR] = 30
            degreesInType[TYPE_SECOND] = 6
        }
    }
}
