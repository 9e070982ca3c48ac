/*
 * Backs a settings screen where the user chooses the source of current weather, either globally or
 * for one location, from a provider list or a nearby station list. initWithArguments must run
 * first: it loads preferences for the location or the defaults, sets the title, then builds the
 * provider and station controllers that most members read. Choosing a provider clears any selected
 * station and the reverse, so at most one item should stay selected, which checkSelectionLimit
 * enforces in debug builds. On leaving, applyChanges either saves, asks a question, or first
 * offers the Rallelix forecast by dialog whose answer finishes the save.
 */
package weather.settings

import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.TimeFormat
import app.util.Bundle2
import app.locale.Localizer
import rs.lib.mp.event.ValueSignal
import app.data.result.ActivityRequest
import app.data.result.ActivityResultData
import ui.DeleteDialogRequest
import app.data.result.LoadState2 as LoadState
import viewmodel.BaseViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class CurrentWeatherSettingsViewModel: BaseViewModel() {
    private val serviceName = Localizer.get("Weather service")
    private val preferences = LocationSettings()
    /**
     * Kept from initWithArguments; only isStationSettingsAllowed reads it.
     */
    private var arguments: Bundle2? = null
    /**
     * UI callbacks; each is called with ?. so an unset one is skipped, and onCleared resets all of
     * them to null.
     */
    var providerListener: ((ProviderItem) -> Unit)? = null
    var itemListener: ((ListItem) -> Unit)? = null
    var dialogRequestListener: ((DeleteDialogRequest) -> Unit)? = null
    var questionListener: ((String) -> Unit)? = null
    var linkListener: ((String) -> Unit)? = null
    var mapRequestListener: ((ActivityRequest) -> Unit)? = null
    var stationSelectedListener: ((ListItem) -> Unit)? = null
    var lockedStationListener: (() -> Unit)? = null
    var confirmDialogListener: ((DeleteDialogRequest) -> Unit)? = null
    var onChanged: (() -> Unit)? = null
    val titleEvent = ValueSignal("")
    /**
     * Set by onProviderSelected and reset by selectStation; on the global path applyChanges saves
     * only when this is true.
     */
    private var providerChanged = false
    /**
     * Set only on the global forecast path, so that a later saveProvider(true) also clears the
     * location's own forecast id.
     */
    private var forecastRequested = false
    /**
     * Once the forecast dialog is cancelled, the offer is not made again for the life of this view
     * model.
     */
    private var recommendationDismissed = false
    /**
     * True when the arguments carried a location id; most methods then write to that location's
     * preferences instead of the global WeatherManager ids.
     */
    private var hasLocationExtra = false

    val serviceItem = HeaderItem(serviceName, "p")

    val providerItems = ArrayList<ProviderItem>()
    /**
     * Assigned in loadProviders; reading selectedProviderId before initWithArguments throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var providerListController: ProviderListController

    val stationItems: List<StationItem>
        get() = stationListController.items

    val stationListSummary: LoadState
        get() = stationListController.loadState

    private lateinit var stationListController: StationListController

    /**
     * Built on first access and needs locationInfo through getStationsTitle, so touching it before
     * a location is loaded throws IllegalStateException.
     */
    val mapItem by lazy {
        val item = HeaderItem(getStationsTitle(), "s")
        item.isExpanded = YoModel.isMapAvailable()
        item.setSubtitle(Localizer.get("Map"))
        item
    }

    val addStationItem by lazy {
        ListItem(
            type = ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION,
            text = Localizer.get("Add your weather station")
        )
    }

    private fun loadProviders() {
        // Both infos must already be loaded by initWithArguments, otherwise checkNotNull throws
        // IllegalStateException.
        val originalInfo = checkNotNull(preferences.originalLocationInfo)
        val locationInfo = checkNotNull(preferences.locationInfo)
        var providerId = WeatherManager.getProviderId("current")
        // With a location its own id replaces the global one even when null; a null id then
        // becomes "default".
        if (hasLocationExtra) {
            providerId = locationInfo.getProviderId("current")
        }
        val resolvedId = providerId ?: "default"
        // Example: a location with no station and no own id gives forceId "default"; a location
        // that already uses a station does not get the resolved id forced.
        val forceId = if (locationInfo.stationInfo != null) "" else resolvedId
        providerListController = ProviderListController(originalInfo, forceId)
        // Every change is forwarded to both the generic item listener and the provider listener; a
        // null item throws.
        providerListController.onChange.addLambda { item ->
            checkNotNull(item)
            itemListener?.invoke(item)
            providerListener?.invoke(item)
        }
        // Refilled before start() so the list mirrors the controller's items and holds nothing
        // from an earlier load.
        providerItems.clear()
        providerItems += providerListController.items
        providerListController.start()
    }

    private fun loadStations() {
        val args = createStationArguments()
        stationListController = StationListController(args)
        stationListController.setItemChangedListener { item ->
            itemListener?.invoke(item)
        }

        // Stations are requested only when the arguments allow it; the list stays unloaded
        // otherwise.
        if (isStationSettingsAllowed()) {
            stationListController.requestStations()
        }
    }

    private fun hasSelectedStation(): Boolean {
        return stationItems.any { it.isSelected }
    }

    /**
     * Switches the forecast provider to Rallelix and applies the changes.
     */
    private fun enableForecast() {
        // A location stores the forecast id in its own preferences and applies the selection at
        // once, with no confirmation question.
        if (hasLocationExtra) {
            preferences.setForecastProviderId("rallelix", true)
            saveStationSelection()
            onChanged?.invoke()
            return
        }

        // Globally, onChanged fires here only when confirmProviderSwitch saved at once; otherwise
        // onProviderConfirmed or onProviderDeclined fires it after the question.
        forecastRequested = true
        WeatherManager.setProviderId("forecast", "rallelix")
        if (confirmProviderSwitch()) {
            onChanged?.invoke()
        }
    }

    /**
     * Applies the provider switch without changing the forecast provider.
     */
    private fun declineForecast() {
        if (confirmProviderSwitch()) {
            onChanged?.invoke()
        }
    }

    private fun selectStation(item: StationItem) {
        // Clearing the flag keeps applyChanges from treating an earlier provider tap as a pending
        // change.
        providerChanged = false
        deselectProvider()
        deselectStation()
        // The matching item in the current list is marked by id, not the passed item itself, since
        // the list may hold a different instance.
        stationItems.firstOrNull { it.id == item.id }?.let { newItem ->
            newItem.isSelected = true
            itemListener?.invoke(newItem)
        }
        onStationSelected(item)
    }

    /**
     * Saves the selected provider as the current weather provider.
     * @param toCurrent whether the location's own provider ids are cleared too
     */
    private fun saveProvider(toCurrent: Boolean) {
        // Clearing the location's own ids lets it fall back to the global provider; the global
        // current id is set in every case.
        if (toCurrent) {
            preferences.clearProviderId("current")
            if (forecastRequested) {
                preferences.clearProviderId("forecast")
            }
        }
        WeatherManager.setProviderId("current", selectedProviderId)
    }

    private fun askForForecast() {
        val text = Localizer.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("rallelix"))
        // Yes enables the forecast and saves, no saves without it, and cancel saves nothing but
        // suppresses further offers.
        val request = DeleteDialogRequest().apply {
            message = text
            onPositive = { enableForecast() }
            onNegative = { declineForecast() }
            onCancel = { dismissRallelixRecommendation() }
        }
        dialogRequestListener?.invoke(request)
    }

    /**
     * Ask to update current location weather provider.
     */
    private fun askUseProvider() {
        val selectedProviderName = selectedProviderName
        val locationName = preferences.locationInfo?.getName() ?: ""
        val text = Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", selectedProviderName, locationName)
        questionListener?.invoke(text)
    }

    /**
     * Returns true when the provider was saved right away, false when the user is asked first.
     */
    private fun confirmProviderSwitch(): Boolean {
        // With no location-level current id the global save goes ahead; otherwise the user is
        // asked and the caller must wait for the answer.
        val currentId = preferences.getProviderId("current")
        if (currentId == null) {
            saveProvider(false)
            return true
        }
        askUseProvider()
        return false
    }

    private fun saveStationSelection() {
        // The second argument is true when no station is selected, so the provider applies only
        // without a station.
        preferences.applyProvider(selectedProviderId, !hasSelectedStation(), true)
    }

    private fun createStationArguments(): Bundle2 {
        val args = Bundle2()
        val latLng = preferences.latLon
        args.putDouble("extraLatitudeId", latLng.latitude)
        args.putDouble("extraLongitudeId", latLng.longitude)

        val info = preferences.locationInfo
        if (info != null) {
            args.putString("extraLocationId", info.id)
            val now = TimeFormat.now()
            // Night is computed for the present moment, so the station list can reflect the time
            // of day.
            val isNight = preferences.isNight(now, info)
            args.putBoolean("extraIsNight", isNight)
        }

        return args
    }

    private fun isStationSettingsAllowed(): Boolean {
        // Missing arguments or a missing key both count as allowed.
        return arguments?.getBoolean("allow_station_settings", true) ?: true
    }

    private fun dismissRallelixRecommendation() {
        recommendationDismissed = true
    }

    private fun deselectProvider() {
        providerItems.firstOrNull { it.isSelected }?.let {
            it.isSelected = false
            itemListener?.invoke(it)
        }
    }

    private fun deselectStation() {
        stationItems.firstOrNull { it.isSelected }?.let {
            it.isSelected = false
            itemListener?.invoke(it)
        }
    }

    val selectedProviderId: String get() = providerListController.selectedProviderId

    private fun shouldRecommendRallelix(): Boolean {
        if (recommendationDismissed) return false
        // Example: selected "rallelix-nowcasting" with a forecast provider other than "rallelix"
        // returns true; "rallelix" for both returns false.
        val providerId = selectedProviderId
        // The offer is made only for the two Rallelix current providers while the forecast provider
        // is something else; with a location the location's forecast id is checked, otherwise the
        // global one.
        return if (hasLocationExtra) {
            ("rallelix" == providerId || "rallelix-nowcasting" == providerId) && "rallelix" != preferences.getProviderId("forecast")
        } else {
            ("rallelix" == providerId || "rallelix-nowcasting" == providerId) && "rallelix" != WeatherManager.getProviderId("forecast")
        }
    }

    private val selectedProviderName: String
        get() {
            val providerId = selectedProviderId
            // "default" is resolved to the actual current provider so the question names a real
            // service.
            val id = if (providerId == "default") WeatherManager.resolveProviderId("current") else providerId
            return WeatherManager.getProviderName(id) ?: ""
        }

    fun getStationsTitle(): String {
        val info = checkNotNull(preferences.locationInfo)
        return "${info.getName()} - ${Localizer.get("Weather stations")}"
    }

    fun onStationMapResult(result: ActivityResultData) {
        // 11 is the request code sent by onStationMapClick; a station id absent from the loaded
        // list is ignored.
        if (result.requestCode == 11) {
            result.requireData()
            val stationId = result.requireData().getString("station_id")
            val pwsItem = stationListController.items.firstOrNull { it.id == stationId }
            pwsItem ?: return
            selectStation(pwsItem)
            stationSelectedListener?.invoke(pwsItem)
            return
        }
    }

    fun onBackPressed(): Boolean {
        // The back press is consumed when applyChanges returns true.
        Log2.info("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=$providerChanged, stationSelected=${hasSelectedStation()}")
        return applyChanges()
    }

    fun onLinkClick() {
        Log2.info("CurrentWeatherSettingsViewModel", "onLinkClick")
        linkListener?.invoke("https://www.pwsweather.com")
    }

    fun onProviderConfirmed() {
        // Answer to the askUseProvider question: yes also clears the location's own ids, no keeps
        // them.
        saveProvider(true)
        onChanged?.invoke()
    }

    fun onProviderDeclined() {
        saveProvider(false)
        onChanged?.invoke()
    }

    fun onProviderSelected(item: ProviderItem) {
        Log2.info("CurrentWeatherSettingsViewModel", "onProviderSelected: $item")
        setProvider(item.id)
        providerChanged = true
        deselectStation()
        if (hasLocationExtra) {
            // With a location, choosing a provider also removes its stored station.
            preferences.setStation(null, null, true)
        }
        checkSelectionLimit()
    }

    fun refreshStations() {
        if (isStationSettingsAllowed()) {
            stationListController.requestStations()
        }
    }

    fun onStationClicked(item: StationItem) {
        // Premium stations stay locked without an unlimited license, and nothing is selected.
        if (item.isPremium && !YoModel.licenseManager.isUnlimited) {
            lockedStationListener?.invoke()
            return
        }
        val stationInfo = item.stationInfo
        // Private stations need a confirmed warning; selection happens only on the positive
        // answer.
        if (stationInfo != null && stationInfo.isPws) {
            confirmDialogListener?.invoke(DeleteDialogRequest().apply {
                message = buildWarningText(stationInfo)
                onPositive = {
                    selectStation(item)
                }
            })
            return
        }
        selectStation(item)
    }

    fun onStationRemoveRequested(item: StationItem) {
        stationListController.removeStation(item)
    }

    fun onStationMapClick() {
        Log2.info("CurrentWeatherSettingsViewModel", "onStationMapButtonClick")
        val latLng = preferences.latLon
        val info = preferences.locationInfo ?: return
        val args = DisplayBounds.createArguments(latLng.latitude, latLng.longitude, info.id)
        val request = ActivityRequest(11, args)
        mapRequestListener?.invoke(request)
    }

    fun onStationSelected(item: StationItem) {
        Log2.info("CurrentWeatherSettingsViewModel", "onStationSelected: $item")
        // Callers must filter locked stations first, as onStationClicked does.
        if (item.isPremium && !YoModel.licenseManager.isUnlimited) {
            throw IllegalStateException("Locked station selected")
        }
        deselectProvider()
        // An item with an empty id is stored as no station.
        val id = if ("" == item.id) null else item.stationId
        val info = item.stationInfo
        preferences.setStation(id, info, true)
        checkSelectionLimit()
    }

    fun initWithArguments(args: Bundle2?) {
        arguments = args
        val locationId = args?.getString("extra_location_id")
        if (locationId == null) {
            preferences.loadDefault()
            titleEvent.setValue(Localizer.get("Current weather"))
        } else {
            hasLocationExtra = true
            preferences.loadLocation(locationId)
            val info = checkNotNull(preferences.locationInfo)
            titleEvent.setValue(Localizer.get("Current weather") + " - " + info.formatTitle())
        }
        // Providers load before stations; both depend on the preferences loaded just above.
        loadProviders()
        loadStations()
    }

    override fun onCleared() {
        providerItems.clear()
        titleEvent.dispose()
        providerListener = null
        itemListener = null
        onChanged = null
        dialogRequestListener = null
        questionListener = null
        linkListener = null
        mapRequestListener = null
        stationSelectedListener = null
        lockedStationListener = null
        confirmDialogListener = null
        // Both controllers are disposed, so this view model cannot be used after clearing.
        providerListController.dispose()
        stationListController.dispose()
    }

    fun setProvider(value: String) {
        providerListController.selectProvider(value)
    }

    /**
     * Returns true when the caller should stay because a dialog or question is pending or, with a
     * location, a save happened; on the global path an immediate save returns false.
     */
    fun applyChanges(): Boolean {
        val stationSelected = hasSelectedStation()
        if (hasLocationExtra) {
            if (!stationSelected && !providerChanged) {
                return false
            }
            // When no station is chosen and Rallelix is chosen without its forecast, the Rallelix
            // forecast offer comes first; saving waits for its answer.
            if (!stationSelected && shouldRecommendRallelix()) {
                askForForecast()
                return true
            }
            saveStationSelection()
            onChanged?.invoke()
            return true
        }
        Log2.log(
            "applyChanges(), providerChanged=$providerChanged, stationSelected=$stationSelected, " +
                "shouldShowRallelixRecommendation=${shouldRecommendRallelix()}"
        )
        // Globally only a provider change without a station is saved; a station choice was already
        // written by onStationSelected.
        if (providerChanged && !stationSelected) {
            if (shouldRecommendRallelix()) {
                askForForecast()
                return true
            }
            if (!confirmProviderSwitch()) {
                return true
            }
        }
        return false
    }

    fun checkSelectionLimit() {
        if (DebugFlags.isDebug) {
            // Counts selections across both lists; more than one means the mutual deselection
            // failed.
            val selectedProviders = providerItems.filter { it.isSelected }.size
            val selectedStations = stationItems.filter { it.isSelected }.size
            if (selectedProviders + selectedStations > 1) {
                CrashReporter.setIntKey("providerItems.size", providerItems.size)
                CrashReporter.setIntKey("stationItems.size", stationItems.size)
                throw IllegalStateException("too many items selected")
            }
        }
    }

    fun setStationsChangedListener(listener: () -> Unit) {
        stationListController.setStationsChangedListener(listener)
    }

    companion object PwsWarnings {
        fun buildWarningText(stationInfo: StationInfo): String {
            // Example: simpleId "A1" and name "Hill" give "A1 Hill"; if both were "Hill" only
            // "Hill" is used.
            val station = stationInfo.simpleId + " " + stationInfo.name
            val id = if (stationInfo.simpleId == stationInfo.name) stationInfo.name ?: "" else station
            // trimIndent drops the leading and trailing blank lines and the shared indent, leaving
            // the warning, two newlines, then the question.
            return ("\n     " + Localizer.format("Private Weather Stations may not be reliable.") + "\n\n\n" +
                "     ").trimIndent() + Localizer.format("Do you really want to receive the weather from \"{0}\"?", id)
        }
    }
}
