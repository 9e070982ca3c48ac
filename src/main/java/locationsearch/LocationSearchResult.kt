package locationsearch

/**
 * The location picked in the location search; isHome when the home row was picked.
 */
class LocationSearchResult(val locationId: String?, val isHome: Boolean)
