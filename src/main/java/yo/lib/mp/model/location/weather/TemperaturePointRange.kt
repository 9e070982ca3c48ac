/*
 * Tracks the lowest and highest of a series of timed values, each kept as a mutable TimeSample
 * holding a time and a value. expand updates those samples in place, and toLocalTime shifts their
 * times by an offset.
 */
package yo.lib.mp.model.location.weather

import app.sound.TimeFormat
import app.sound.TimeSample

class TemperaturePointRange(min:TimeSample?, max:TimeSample?) {


    @JvmField
    var min:TimeSample? = min
    @JvmField
    var max:TimeSample? = max

    /**
     * NaN values are ignored, and the first value creates separate min and max samples. For
     * example, expand(t1, 5) then expand(t2, 3) makes min (t2, 3) and leaves max at (t1, 5).
     * Because the comparisons are strict, a tie keeps the earlier time.
     */
    fun expand(time: Long, value: Float):Unit {
        if (value.isNaN()) return

        if (min != null) {
            if (value < min!!.value) {
                min!!.time = time
                min!!.value = value
            }
        } else {
            min = TimeSample(time, value)
        }

        if (max != null) {
            if (value > max!!.value) {
                max!!.time = time
                max!!.value = value
            }
        } else {
            max = TimeSample(time, value)
        }
    }

    fun toLocalTime(timeOffset:Float){

            if (min != null) min!!.time = TimeFormat.toLocalTime(min!!.time, timeOffset)
            // When min and max are one shared sample it is converted only once; otherwise max
            // would be shifted twice.
            if (min !== max) max?.time = TimeFormat.toLocalTime(max!!.time, timeOffset)

        }

    override fun toString(): String
    {
        var s = "min"
        s += "..."
        s += "\n"
        s += min
        s += "\n"
        s += "max"
        s += "...."
        s += "\n"
        s += max
        return s
    }

}
