package astro

import geo.EarthPosition

/**
 * When the sun rises and sets on one local day of a place: [type] "sunRiseSet" is the upper limb
 * on the horizon, "civilianTwilight" the sun 6 degrees below it. [dayStartGmt] is the GMT time of
 * the local midnight that starts the day, [timeZone] the place's offset in hours.
 * A time that does not happen that day (polar day or night), or with no [position], is NaN as an
 * hour and 0 as a time.
 */
class SunRiseSet(position: EarthPosition?, private val dayStartGmt: Long, private val timeZone: Float, type: String) {
    private val riseHour: Double
    private val setHour: Double

    init {
        var rise = Double.NaN
        var set = Double.NaN
        if (position != null) {
            val threshold = if (type == "civilianTwilight") -6.0 else -0.833
            val computer = SunMoonStateComputer()
            fun elevation(hour: Double): Double {
                computer.setTimeGmt(dayStartGmt + (hour * HOUR_MS).toLong())
                return computer.getSunMoonState(position).sun.elevation - threshold
            }
            var prev = elevation(0.0)
            var hour = 0.0
            while (hour < 24.0) {
                val next = hour + STEP_HOURS
                val value = elevation(next)
                if (prev < 0 && value >= 0 && rise.isNaN()) rise = findCrossing(::elevation, hour, next)
                if (prev >= 0 && value < 0 && set.isNaN()) set = findCrossing(::elevation, hour, next)
                prev = value
                hour = next
            }
        }
        riseHour = rise
        setHour = set
    }

    private fun findCrossing(f: (Double) -> Double, from: Double, to: Double): Double {
        var a = from
        var b = to
        val rising = f(a) < 0
        repeat(20) {
            val mid = (a + b) / 2
            if ((f(mid) < 0) == rising) a = mid else b = mid
        }
        return (a + b) / 2
    }

    fun getRiseHour(): Double = riseHour

    fun getSetHour(): Double = setHour

    /** The rise as an hour of the local day: [getRiseHour]. */
    fun getRise(): Double = riseHour

    /** The set as an hour of the local day: [getSetHour]. */
    fun getSet(): Double = setHour

    /**
     * Milliseconds from the local midnight to the rise, 0 when the sun does not rise that day.
     */
    fun getRiseTime(): Long = if (riseHour.isNaN()) 0L else (riseHour * HOUR_MS).toLong()

    fun getSetTime(): Long = if (setHour.isNaN()) 0L else (setHour * HOUR_MS).toLong()

    /**
     * The local time of the rise, 0 when the sun does not rise that day.
     */
    fun getSunriseTime(): Long = if (riseHour.isNaN()) 0L else localDayStart() + getRiseTime()

    fun getSunsetTime(): Long = if (setHour.isNaN()) 0L else localDayStart() + getSetTime()

    /** The rise in GMT milliseconds, the day's start when the sun does not rise that day. */
    fun toMillis(): Long = dayStartGmt + getRiseTime()

    private fun localDayStart(): Long = dayStartGmt + (timeZone * HOUR_MS).toLong()

    companion object {
        private const val HOUR_MS = 3600000.0
        private const val STEP_HOURS = 0.25
    }
}
