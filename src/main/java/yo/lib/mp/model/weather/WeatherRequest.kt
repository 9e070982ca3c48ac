package yo.lib.mp.model.weather

/**
 * A request for one kind of weather ("current", "forecast" or "nowcasting") of a location, from a
 * provider (null for the one chosen in the settings) and optionally a station.
 */
class WeatherRequest(
    val locationId: String,
    val requestId: String,
    val providerId: String? = null,
) {
    var stationId: String? = null
    @JvmField
    var clientItem: String? = null
    var manual = false
    var background = false
    var ignoreLocalCache = false
    var ignoreServerCache = false
    /** A cached record older than this counts as stale even if the server allowed more; 0 for none. */
    var localCacheExpiresMs = 0L
    var downloadDelay = 0L

    /** The provider the weather comes from: the request's own, else the one set for the request type. */
    fun resolveProviderId(): String? = providerId ?: WeatherManager.resolveProviderId(requestId)

    fun clone(): WeatherRequest {
        val r = WeatherRequest(locationId, requestId, providerId)
        r.stationId = stationId
        r.clientItem = clientItem
        r.manual = manual
        r.background = background
        r.ignoreLocalCache = ignoreLocalCache
        r.ignoreServerCache = ignoreServerCache
        r.localCacheExpiresMs = localCacheExpiresMs
        r.downloadDelay = downloadDelay
        return r
    }

    override fun toString(): String =
        "locationId=$locationId, requestId=$requestId, providerId=$providerId, stationId=$stationId, clientItem=$clientItem, manual=$manual, background=$background, ignoreLocalCache=$ignoreLocalCache"

    companion object {
        @JvmField
        val WEATHER_REQUESTS = arrayOf("current", "forecast")
    }
}
