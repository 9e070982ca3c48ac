/*
 * Drives the forecast provider picker, either globally or for one location. loadArguments picks
 * the mode: without the location id it edits the global forecast provider, and with it it sets
 * locationMode and edits that location's LocationSettings. onItemSelected records the choice and
 * flags a change, and applyChanges then writes it. In global mode, applyChanges first asks through
 * onConfirmRequest before overriding a location that has its own forecast provider, and
 * resetLocationSettings or applyChangesKeepLocation finish the save afterwards. The companion
 * builds the option list, led by a "default" entry.
 */
package weather.settings

import app.util.Bundle2
import app.common.DebugFlags
import app.common.Log2
import app.locale.Localizer
import ui.DeleteDialogRequest
import rs.lib.mp.event.ValueSignal
import viewmodel.BaseViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

class ForecastSettingsViewModel : BaseViewModel() {
    val title = ValueSignal<String>("")
    private val serviceName: String = Localizer.get("Weather service")

    private var selectedProviderId: String? = "default"
    /**
     * Stays false until onItemSelected receives a different id, and applyChanges returns early
     * without saving while it is false.
     */
    private var selectionChanged = false
    private var locationMode = false

    private val locationSettings = LocationSettings()

    @Suppress("PrivatePropertyName")
    private val selectedProviderName: String
        get() {
            return WeatherManager.getProviderName(selectedProviderId ?: WeatherManager.getDefaultProviderId("forecast")) ?: ""
        }

    val location: LocationInfo
        get() = checkNotNull(locationSettings.locationOrNull())

    /**
     * Computed once on first access, so each item's isSelected reflects the selection at that
     * moment and is not updated by later onItemSelected calls.
     */
    val providerItems: List<ProviderItem> by lazy {
        val list = ArrayList<ProviderItem>()
        val locationManager = YoModel.locationManager
        // When no city id resolves for the selected location, the "nws" option is left out.
        val cityId = locationManager.resolveCityIdOrNull(locationManager.selectedId)
        // NWS is offered only for locations in the USA
        val isNws = if (cityId != null) LocationInfoCollection.get(cityId).isUsa else false
        val options: List<ProviderOption> = buildProviderOptions(isNws)
        for (o in options) {
            val item = ProviderItem(o.primaryText, o.secondaryText, o.spannedText?.toString())
                        item.isSelected = providerIdOf() == o.primaryText
            list.add(item)
        }
        list
    }

    var onFinished: (() -> Unit)? = null
    var onConfirmRequest: ((DeleteDialogRequest) -> Unit)? = null

    override fun doDispose() {
        onConfirmRequest = null
        onFinished = null
    }

    /**
     * Apply changes if something changed.
     * Return true is modal confirmation dialog shown.
     */
    @Suppress("unused")
    fun applyChanges(): Boolean {
        Log2.log("applyChanges(), selectionChanged=${selectionChanged}")
        if (!selectionChanged) {
            return false
        }
        // see if location has custom settings
        if (locationMode) {
            // even if same selected, set explicit provider id (the same as default)
            locationSettings.setProvider(selectedProviderId, true)
            onFinished?.invoke()
            return false
        }

        // Global mode: a location-level forecast id means the global change may not reach that
        // location, so the user is asked first; the answer arrives via resetLocationSettings or
        // applyChangesKeepLocation.
        val hasCustomSettings = locationSettings.getProviderId("forecast") != null
        if (hasCustomSettings) {
            showConfirmDialog()
            return true
        } else {
            saveSettings(false)
            return false
        }
    }

    private fun saveSettings(resetLocationSettings: Boolean) {
        Log2.log("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=$resetLocationSettings")
        // Clears the location's forecast setting before the global provider is written.
        if (resetLocationSettings) {
            locationSettings.reset("forecast")
        }
        WeatherManager.setProviderId("forecast", selectedProviderId)
    }

    private fun showConfirmDialog() {
        val request = DeleteDialogRequest()
        request.message = Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", selectedProviderName, locationSettings.locationOrNull()?.name)
        onConfirmRequest?.invoke(request)
    }

    @Suppress("unused")
    fun resetLocationSettings() {
        saveSettings(true)
        onFinished?.invoke()
    }

    @Suppress("unused")
    fun applyChangesKeepLocation() {
        saveSettings(false)
        onFinished?.invoke()
    }

    fun onItemSelected(item: ProviderItem) {
        Log2.log("ForecastSettingsViewModel", "onItemSelected() ${item.id}")
        val providerId = item.id
        // Reselecting the current id leaves the flag unchanged, but once set it is never cleared,
        // so going A to B and back to A still saves.
        if (this.selectedProviderId != providerId) {
            selectionChanged = true
        }
        selectedProviderId = providerId
    }

    fun loadArguments(bundle: Bundle2?) {
        // A missing bundle or key means global mode: location settings cleared, plain title,
        // selection taken from the global forecast provider or "default".
        if (bundle == null || !bundle.containsKey("extra_location_id")) {
            locationSettings.clear()
            title.value = Localizer.get("Weather forecast")
            selectedProviderId = WeatherManager.getProviderId("forecast") ?: "default"
            return
        }
        // A present key with a null value returns without changing mode, title or selection.
        val locationId = bundle.getString("extra_location_id") ?: return
        locationSettings.setLocationId(locationId)
        title.value = Localizer.get("Weather forecast") + " - " + location.formatTitle()
        selectedProviderId = locationSettings.getProviderId("forecast") ?: "default"
        locationMode = true
    }

    fun confirmApply(): Boolean {
        return applyChanges()
    }

    private fun providerIdOf(): String? = selectedProviderId

    companion object {
        @JvmStatic
        fun getProviderOptions(isNws: Boolean) = buildProviderOptions(isNws)

        // Provider settings
        fun getProviderIds(isNws: Boolean): List<String> {
            // Debug builds offer the debug provider list instead of the regular one.
            val array = if (DebugFlags.isDebug) WeatherManager.DEBUG_FORECAST_PROVIDERS else WeatherManager.FORECAST_PROVIDERS
            val ids = ArrayList<String>()
            ids.add("default")
            for (id in array) {
                ids.add(id)
            }
            if (isNws) {
                ids.add("nws")
            }
            return ids
        }

        fun buildProviderOptions(isNws: Boolean): List<ProviderOption> {
            val providerIds = getProviderIds(isNws)
            // Each id becomes an option with primaryText set to the id and secondaryText set to
            // the provider name, or "" when there is none. Index 0, the "default" entry, gets the
            // localized "Default" label instead, e.g. ids [default, a, nws] give labels [Default,
            // name(a), name(nws)].
            return providerIds.indices
                .map { i ->
                    val id = providerIds[i]
                    val name =
                        WeatherManager.getProviderName(id) ?: ""

                    ProviderOption().apply {
                        if (id == "rallelix-nowcasting") {
                            spannedText = "By Rallelix"
                        }
                        this.primaryText = id
                        this.secondaryText = name
                        if (i == 0) {
                            this.secondaryText = Localizer.get("Default")
                        }
                    }
                }
        }
    }
}
