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
    /** The thing's current weather, once loaded (provider rows). */
    var info: ProviderWeather? = null

    init {
        setTitle(name)
    }
}
