package weather.settings

/**
 * A row that stands for a named thing (provider, station): its id, its name as the title and
 * its description as the summary.
 */
open class IdNameItem(
    type: ItemType,
    val id: String,
    var name: String,
    var summary: String?
) : ListItem(type) {
    /** The weather the row's provider or station reports now (its temperature text and icon), once loaded. */
    var info: WeatherInfo? = null

    init {
        setTitle(name)
    }
}
