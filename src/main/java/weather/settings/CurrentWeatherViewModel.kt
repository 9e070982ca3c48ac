/*
 * Builds the two rows of the current-weather settings screen for the location held by a
 * LocationSettings, publishes them and the location title through ValueSignals, and turns a row
 * click into an ActivityRequest. refresh fills both signals, while onItemClick needs
 * onActivityOpen assigned first, because a lateinit property throws when read before it is set.
 * Every read of the location goes through checkNotNull, so LocationSettings must already resolve
 * one. Dispose and clearEvents both clear the two signals.
 */
package weather.settings

import app.util.Bundle2
import app.locale.Localizer
import app.data.result.ActivityRequest
import rs.lib.mp.event.ValueSignal
import viewmodel.BaseViewModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.lib.mp.model.weather.WeatherManager

class CurrentWeatherViewModel : BaseViewModel() {
    val itemsEvent = ValueSignal<List<PropertyViewState>>(emptyList())
    val titleEvent = ValueSignal("YoWindow")
    lateinit var onActivityOpen: (ActivityRequest) -> Unit

    private val locationSettings = LocationSettings()
    /**
     * The location edited: the home location, whose own weather the weather settings' location row opens.
     */
    private val location: LocationInfo
        get() = checkNotNull(locationSettings.locationOrNull())

    init {
        locationSettings.init()
    }

    private fun resetEvents() {
        itemsEvent.clear2()
        titleEvent.clear2()
    }

    override fun doDispose() {
        resetEvents()
    }

    @Suppress("unused")
    fun refreshItems() {
        updateItems()
    }

    fun onItemClick(position: Int) {
        // Row position 0 (current weather) maps to request index 1 and position 1 (forecast) to
        // index 2; any other position throws.
        val index = when (position) {
            0 -> 1
            1 -> 2
            else -> throw IllegalArgumentException("Unknown item ${position}")
        }

        val arguments = Bundle2()
        // The opened screen gets the location id under this key, the same key
        // ForecastSettingsViewModel.loadArguments checks to enter per-location mode.
        arguments.putString("extra_location_id", location.id)
        val request = ActivityRequest(index, arguments)
        onActivityOpen.invoke(request)
    }

    fun refresh() {
        titleEvent.value = location.formatTitle()
        updateItems()
    }

    fun clearEvents() {
        resetEvents()
    }

    fun getStationInfo(): StationInfo? {
        return location.stationInfo
    }

    private fun updateItems() {
        val list = ArrayList<PropertyViewState>()
        val currentWeatherItem = PropertyViewState(true, 0,Localizer.get("Current weather"))
        val stationInfo = location.stationInfo
        // With no station chosen, the subtitle names the location's own current provider, or the
        // globally resolved one when the location has none; with a station, it summarizes that
        // station.
        val summary: String = if (stationInfo == null) {
            val providerId = location.getProviderId("current")
            WeatherManager.getProviderName(providerId ?: WeatherManager.resolveProviderId("current"))
        } else {
            StationsInfoSummaryUtil.buildStationSummary(stationInfo)
        }
        currentWeatherItem.subtitle = summary
        list.add(currentWeatherItem)
        val forecastWeatherItem = PropertyViewState(true, 1, Localizer.get("Weather forecast"))
        forecastWeatherItem.subtitle = locationSettings.providerSummary()
        list.add(forecastWeatherItem)
        itemsEvent.value = list
    }

    companion object
}
