package yo.radar.view

/**
 * One icon of the radar's weather cells bar: the weather icon drawable (0 for a placeholder slot),
 * whether it is highlighted and whether it shows.
 */
class WeatherCell(val resourceId: Int, val highlighted: Boolean) {
    var visible = true

    fun isPlaceholder(): Boolean = resourceId == 0
}
