package weather.settings

/**
 * A provider's current weather as its row shows it: the temperature text as name, and the icon
 * as an offset into the weather icon set.
 */
class ProviderWeather(val name: String?, val iconCode: Int)
