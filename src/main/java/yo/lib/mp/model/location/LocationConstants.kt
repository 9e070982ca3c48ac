package yo.lib.mp.model.location

/**
 * Countries (GeoNames country ids, the first element of a location's path) covered by the radar
 * service: the European radar, Canada (with the USA, which callers check through isUsa), Japan and
 * Australia.
 */
object LocationConstants {
    const val ID_USA = "6252001"
    const val ID_RUSSIA = "2017370"

    private val EUROPEAN_RADAR_COUNTRIES = setOf(
        "3077311", "2921044", "3017382", "2635167", "2750405", "2802361", "798544", "2782113", "2658434",
        "3175395", "2510769", "2623032", "2661886", "3144096", "660013", "2963597", "2264397", "3057568",
        "719819", "3190538", "3202326", "2960313",
    )

    private val OTHER_RADAR_COUNTRIES = setOf("6251999", "1861060", "2077456")

    @JvmStatic
    fun isRallelixEuropeanRadarCountry(countryId: String?): Boolean = countryId in EUROPEAN_RADAR_COUNTRIES

    @JvmStatic
    fun isRallelixRadarCountry(countryId: String?): Boolean =
        isRallelixEuropeanRadarCountry(countryId) || countryId in OTHER_RADAR_COUNTRIES
}
