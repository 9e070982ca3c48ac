package weather.settings

import astro.SunMoonStateComputer
import geo.EarthPosition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather settings of one location being edited: its provider ids ("current", "forecast")
 * and its weather station. Without a location (loadDefault) the global settings apply and there
 * is nothing to edit here.
 */
class LocationSettings {
    /** The location as stored. */
    var originalLocationInfo: LocationInfo? = null
        private set

    /** The location's info the changes are written to. */
    var locationInfo: LocationInfo? = null
        private set

    /** Edits the home location. */
    fun init() = loadLocation(YoModel.locationManager.resolveHomeId())

    /** Writes the changes made to the location. */
    fun apply() {
        locationInfo?.apply()
    }

    /** A settings session begins (help's weather pages): the home location is edited. */
    fun start() = init()

    /** The session ends: the changes made are written. */
    fun finish() = apply()

    /** The global settings: their lists are the home location's (its providers and stations). */
    fun loadDefault() = init()

    fun loadLocation(locationId: String) {
        val info = LocationInfoCollection[locationId]
        originalLocationInfo = info
        locationInfo = info
    }

    fun setLocationId(locationId: String) = loadLocation(locationId)

    fun clear() {
        originalLocationInfo = null
        locationInfo = null
    }

    fun locationOrNull(): LocationInfo? = locationInfo

    /** The location's own provider for the request, null when the global one applies. */
    fun getProviderId(requestId: String): String? = locationInfo?.getProviderId(requestId)

    fun getLocationProviderId(requestId: String): String? = getProviderId(requestId)

    fun getLocation(): LocationInfo? = locationInfo

    fun setProvider(providerId: String?, apply: Boolean) = setForecastProviderId(providerId, apply)

    fun setForecastProviderId(providerId: String?, apply: Boolean) {
        val info = locationInfo ?: return
        info.setProviderId("forecast", providerId)
        if (apply) info.apply()
    }

    /**
     * Sets the location's current weather provider; with a station in use the provider is kept
     * and only the station counts.
     */
    fun applyProvider(providerId: String?, useProvider: Boolean, apply: Boolean) {
        val info = locationInfo ?: return
        if (useProvider) {
            info.setProviderId("current", providerId)
        }
        if (apply) info.apply()
    }

    fun clearProviderId(requestId: String) {
        val info = locationInfo ?: return
        info.setProviderId(requestId, null)
        info.apply()
    }

    /** Drops the location's own provider for the request, so the global choice applies to it. */
    fun reset(requestId: String) = clearProviderId(requestId)

    fun resetLocationProviderId(requestId: String) = clearProviderId(requestId)

    /** A null station id removes the location's station. */
    fun setStation(stationId: String?, station: StationInfo?, apply: Boolean) {
        val info = locationInfo ?: return
        info.serverInfo.stationInfo = if (stationId == null) null else station
        info.requestDelta().all = true
        if (apply) info.apply()
    }

    val latLon: EarthPosition
        get() = checkNotNull(locationInfo).earthPosition

    /** Night at the location at the GMT time: the sun is below the horizon. */
    fun isNight(time: Long, info: LocationInfo): Boolean {
        val computer = SunMoonStateComputer()
        computer.setTimeGmt(time)
        return computer.getSunMoonState(info.earthPosition).sunElevation < 0.0
    }

    /** The forecast provider's name: the location's own one, else the global one. */
    fun providerSummary(): String {
        val providerId = getProviderId("forecast") ?: WeatherManager.resolveProviderId("forecast")
        return WeatherManager.getProviderName(providerId)
    }
}
