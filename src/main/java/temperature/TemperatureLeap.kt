package temperature

/**
 * The temperature at home today and tomorrow at the same hour, and the time of tomorrow's one.
 */
class TemperatureLeap(private val today: Float, private val tomorrow: Float, private val time: Long) {
    fun todayTemperature(): Float = today

    fun tomorrowTemperature(): Float = tomorrow

    /**
     * The GMT time of tomorrow's temperature.
     */
    fun time(): Long = time
}
