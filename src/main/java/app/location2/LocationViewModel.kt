/*
 * Keeps the state of a location's properties screen in signals that a view observes, and writes
 * each edit to the location at once. start looks up the location, and every call that reads
 * location must come after it. update recomputes all the state signals from the location and the
 * location manager. Each change sets changed, applies the location or the manager, refreshes the
 * states and dispatches a new LocationResult, so the latest result always covers every change so
 * far. doDispose clears every signal.
 */
package app.location2

import app.data.result.ActivityRequest
import app.data.result.PermissionDialogRequest
import app.locale.Localizer
import app.location.LocationResult
import app.menu.LocationPermissionCallback
import app.menu.Permission
import app.menu.PermissionManager
import app.util.Bundle2
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import viewmodel.BaseViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * The properties of one location (extra_location_id): its name, home and current-location use,
 * its landscape and a season override. Changes are written to the location at once; the result
 * tells the caller what changed.
 */
class LocationViewModel : BaseViewModel() {
    /**
     * update sets the ValueSignal fields through value, while the plain Signal fields are only
     * dispatched, as one-off requests and events.
     */
    private val title = ValueSignal<String?>(null)
    private val homeState = ValueSignal<CheckableState?>(null)
    private val activityRequest = Signal<ActivityRequest?>()
    private val activityEvent = Signal<Any?>()
    private val permissionRequest = Signal<PermissionDialogRequest?>()
    private val locationRestrictedEvent = Signal<Any?>()
    private val result = Signal<LocationResult?>()
    private val menuState = ValueSignal<ToggleState?>(null)
    private val renameRequest = Signal<String?>()
    private val landscapeName = ValueSignal<String?>(null)
    private val seasonOverrideState = ValueSignal<LabelState?>(null)
    private val seasonPickerRequest = Signal<Int?>()
    private val seasonConfirmRequest = Signal<String?>()
    private val weatherItems = ValueSignal<String?>(null)
    private val locationIdState = ValueSignal<LocationRow?>(null)

    /**
     * Without a checker, turning current location on skips the permission step and goes straight
     * to setGeoLocation.
     */
    private var permissionChecker: PermissionManager? = null
    private var info: LocationInfo? = null
    /**
     * changed and renamed only ever become true, so every later result still reports an earlier
     * rename.
     */
    private var changed = false
    private var renamed = false

    private val locationManager
        get() = YoModel.locationManager

    /**
     * Throws IllegalStateException while info is null, which is the case before start.
     */
    private val location: LocationInfo
        get() = checkNotNull(info)

    fun getTitle() = title
    fun getHomeState() = homeState
    fun getActivityRequest() = activityRequest
    fun getActivityRequestEvent() = activityRequest
    fun getActivityEvent() = activityEvent
    fun getPermissionRequest() = permissionRequest
    fun getLocationRestrictedEvent() = locationRestrictedEvent
    fun getResult() = result
    fun getMenuState() = menuState
    fun getRenameRequest() = renameRequest
    fun getLandscapeName() = landscapeName
    fun getSeasonOverrideState() = seasonOverrideState
    fun getSeasonPickerRequest() = seasonPickerRequest
    fun getSeasonConfirmRequest() = seasonConfirmRequest
    fun getWeatherItems() = weatherItems
    fun getLocationIdState() = locationIdState

    fun setPermissionChecker(checker: PermissionManager) {
        permissionChecker = checker
    }

    fun start(args: Bundle2) {
        val id = args.requireString("extra_location_id")
        // When resolveId returns null, the id is looked up as given.
        info = LocationInfoCollection[locationManager.resolveId(id) ?: id]
        update()
    }

    fun getLocationId(): String = location.id

    fun getLocationInfo(): LocationInfo = location

    /** What the landscape picker is opened for: the location's resolved id, which the organizer reads as "resolvedLocationId". */
    fun getLandscapeId(): String = location.id

    /** Weather is shown for a location with a station. */
    fun isWeatherVisible(): Boolean = info?.stationInfo != null

    private val isHome: Boolean
        get() = locationManager.resolveHomeId() == location.id

    private fun update() {
        val info = location
        title.value = info.formatTitle()
        val home = CheckableState()
        // The home row is visible only when this location is the resolved home, and its check
        // shows the manager's geo-location setting, which does not belong to this location.
        home.setVisible(isHome)
        home.setChecked(locationManager.isGeoLocationEnabled())
        home.text = Localizer.get("Home")
        homeState.value = home
        menuState.value = ToggleState().apply {
            isFlagA = true
            isFlagB = !isHome
        }
        // Falls back to the landscape id when there is no info or manifest name for it, and to the
        // localized "Default" when the location has no landscape.
        landscapeName.value = info.findLandscapeId()?.let { LandscapeInfoCollection.getOrNull(it)?.manifest?.name ?: it }
            ?: Localizer.get("Default")
        seasonOverrideState.value = LabelState().apply {
            isEnabled = info.seasonOverride != null
            // A season override wins over the season found for the current time.
            text = Localizer.get((info.seasonOverride ?: info.findSeasonAt(System.currentTimeMillis()))?.let { SeasonMap.SEASON_NAMES[it] } ?: "")
        }
        weatherItems.value = info.stationInfo?.toString()
        locationIdState.value = LocationRow().apply { setLocationId(info.id) }
    }

    private fun applyChange() {
        location.apply()
        changed = true
        update()
        publishResult()
    }

    private fun publishResult() {
        result.dispatch(LocationResult().also {
            it.locationId = location.id
            it.changed = changed
            it.renamed = renamed
        })
    }

    fun onRenameClick() {
        renameRequest.dispatch(location.formatTitle())
    }

    fun rename(text: String) {
        val name = text.trim()
        // A name that is empty after trimming, such as "  ", is stored as null.
        location.name = if (name.isEmpty()) null else name
        renamed = true
        applyChange()
    }

    fun onMakeHomeClick() {
        // Unlike applyChange, this applies the manager and not the location.
        locationManager.fixedHomeId = location.id
        locationManager.apply()
        changed = true
        update()
        publishResult()
    }

    /** Turning current location on asks for the permission first when it is missing. */
    fun onUseCurrentLocationCheckedChange(checked: Boolean) {
        val checker = permissionChecker
        // Only turning the switch on while the permission is missing goes through the dialog, and
        // every other case sets geo-location directly.
        if (checked && checker != null && !checker.isGranted(Permission.LOCATION)) {
            if (checker.shouldShowRationale(Permission.LOCATION)) {
                // The rationale event goes out together with the permission request and does not
                // replace it.
                locationRestrictedEvent.dispatch(null)
            }
            val request = PermissionDialogRequest(arrayOf(Permission.LOCATION))
            request.requestCode = REQUEST_LOCATION_PERMISSION
            request.callback = object : LocationPermissionCallback() {
                override fun onPermissionResult(grantResults: IntArray) {
                    // Geo-location follows the grant result, so a denial turns it off.
                    setGeoLocation(isPermissionGranted())
                }
            }
            permissionRequest.dispatch(request)
            return
        }
        setGeoLocation(checked)
    }

    private fun setGeoLocation(on: Boolean) {
        locationManager.setGeoLocationOn(on)
        locationManager.apply()
        changed = true
        update()
        publishResult()
    }

    fun onLandscapeClick() {
        activityRequest.dispatch(ActivityRequest(REQUEST_PICK_LANDSCAPE))
    }

    fun onLandscapeSelected(landscapeId: String) {
        location.landscapeId = landscapeId
        applyChange()
    }

    fun onOverrideSeasonClick() {
        onSeasonValueClick()
    }

    fun onSeasonValueClick() {
        val season = location.seasonOverride ?: location.findSeasonAt(System.currentTimeMillis())
        // The picker opens on the current season's index in SEASONS, and a season that is not
        // found (indexOf gives -1) or no season at all gives 0.
        seasonPickerRequest.dispatch(season?.let { SeasonMap.SEASONS.indexOf(it) }?.coerceAtLeast(0) ?: 0)
    }

    /** Turning the override on asks for a confirmation; turning it off drops it. */
    fun onOverrideSeasonCheckedChange(checked: Boolean) {
        // Returns when the switch already matches the state, for example unchecking when there is
        // no override.
        if (checked == (location.seasonOverride != null)) return
        if (checked) {
            // Nothing is stored yet: the override is only set when a season is picked afterwards,
            // through onOverrideSeasonConfirmed and then onSeasonSelected.
            seasonConfirmRequest.dispatch(location.formatTitle())
            return
        }
        location.seasonOverride = null
        applyChange()
    }

    fun onOverrideSeasonConfirmed() {
        onSeasonValueClick()
    }

    fun onSeasonSelected(index: Int) {
        // index must be within the bounds of SEASONS, or the lookup throws.
        location.seasonOverride = SeasonMap.SEASONS[index]
        applyChange()
    }

    /** Leaves the screen; the result was set with each change. */
    fun onBackPressed() {
        activityEvent.dispatch(null)
    }

    override fun doDispose() {
        title.clear2()
        homeState.clear2()
        activityRequest.clear2()
        activityEvent.clear2()
        permissionRequest.clear2()
        locationRestrictedEvent.clear2()
        result.clear2()
        menuState.clear2()
        renameRequest.clear2()
        landscapeName.clear2()
        seasonOverrideState.clear2()
        seasonPickerRequest.clear2()
        seasonConfirmRequest.clear2()
        weatherItems.clear2()
        locationIdState.clear2()
    }

    companion object {
        const val REQUEST_PICK_LANDSCAPE = 12
        private const val REQUEST_LOCATION_PERMISSION = 4
    }
}
