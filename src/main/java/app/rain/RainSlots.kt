package app.rain

import app.sound.TimeFormat
import rs.lib.mp.RsError
import yo.lib.mp.model.weather.MomentWeather

/**
 * What the morning rain check found for today: the strongest weather of each kind of
 * precipitation (slot 0 any kind, 1 rain, 2 thunderstorm, 3 hail), the local start time of the
 * rain in each part of the day (0 morning, 1 daytime, 2 evening, 3 night), and the main weather
 * the warning is about.
 */
class RainSlots {
    @JvmField
    val slotWeather = arrayOfNulls<MomentWeather>(4)

    @JvmField
    val startTimes = LongArray(4)

    @JvmField
    var error: RsError? = null

    private var mainWeather: MomentWeather? = null

    /**
     * The rain falling now when there is some, else the strongest of the day.
     */
    fun getMainWeather(): MomentWeather? = mainWeather ?: slotWeather[0]

    fun setMainWeather(value: MomentWeather?) {
        mainWeather = value
    }

    fun getPeakWeather(): MomentWeather? = slotWeather[0]

    /**
     * The rain falling now counts from now.
     */
    fun markCurrentTime() {
        startTimes[0] = TimeFormat.now()
    }

    companion object {
        /**
         * 0 morning (6 to 12), 1 daytime (12 to 18), 2 evening (18 to 24), 3 night.
         */
        @JvmStatic
        fun getTimeOfDayIndex(localTime: Long): Int {
            val hours = TimeFormat.getHours(localTime)
            return when {
                hours < 6 -> 3
                hours < 12 -> 0
                hours < 18 -> 1
                else -> 2
            }
        }

        /**
         * The slot of the weather's kind of precipitation, -1 when it brings none.
         */
        @JvmStatic
        fun getSlotIndex(weather: MomentWeather): Int {
            val precipitation = weather.sky.precipitation
            return when {
                weather.sky.thunderstorm.have() -> 2
                precipitation.isHail -> 3
                precipitation.isRain -> 1
                else -> -1
            }
        }
    }
}
