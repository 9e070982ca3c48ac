package units

/**
 * The aspects a unit is chosen for, in the order the settings list them, with their title keys.
 * pressureLevel is not a unit: it picks sea level or location level pressure.
 */
object UnitConstants {
    @JvmField
    val aspects = arrayOf(UnitSettings.TEMPERATURE, UnitSettings.WIND_SPEED, UnitSettings.PRESSURE, UnitSettings.DISTANCE, "pressureLevel")

    @JvmField
    val aspectTitles = arrayOf("Temperature", "Wind speed", "Pressure", "Distance", "Display pressure for")

    @JvmStatic
    fun getTitleKey(aspect: String): String = aspectTitles[aspects.indexOf(aspect)]
}
