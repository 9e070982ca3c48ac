package units

/**
 * The units offered for an aspect, keyed by unit id (the values UnitSettings converts to).
 */
object UnitMapProvider {
    private val maps = mapOf(
        UnitSettings.TEMPERATURE to listOf("c", "f"),
        UnitSettings.WIND_SPEED to listOf("mps", "kph", "mph", "knots"),
        UnitSettings.PRESSURE to listOf("mbar", "inhg", "mmhg"),
        UnitSettings.DISTANCE to listOf("km", "mi"),
    )

    @JvmStatic
    fun getMap(aspect: String): Map<String, Any> {
        val units = maps[aspect] ?: throw IllegalArgumentException("unknown aspect $aspect")
        return units.associateWith { UnitSettings.formatUnit(it).trim() }
    }
}
