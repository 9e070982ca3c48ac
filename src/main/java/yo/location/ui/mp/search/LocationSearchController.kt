/*
 * Drives the search screen through signals. The host sets the flags and calls start(), the screen
 * forwards input, and results come back as new values of items and state. Typed text is trimmed,
 * and each change cancels the running server search; an empty query shows home plus the recent
 * locations. At most one search task and one info task are tracked, and their finish handlers drop
 * results from replaced tasks by an identity check. Edits to the recent list go to locationManager
 * and are applied at once.
 */
package yo.location.ui.mp.search

import app.core.MenuItemViewModel
import app.core.SuggestionItem
import app.data.result.ActivityRequest
import app.data.result.PermissionDialogRequest
import app.locale.Localizer
import app.location.LocationResult
import app.log.Logger
import app.menu.LocationPermissionCallback
import app.menu.Permission
import app.util.Bundle2
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import locationsearch.LocationSearchResult
import permission.ui.ActivityPermissionChecker
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.TaskEvent
import viewmodel.ToastState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer

/**
 * The location search: the list of recent locations, the server search for the typed text, and
 * the picking of a location. The screen (LocationSearchFragment) shows what the signals carry and
 * forwards the user's actions here; the host listens to the on* signals.
 */
class LocationSearchController {
    enum class State {
        /**
         * STATE_NOT_SET holds only until the first start(), which replaces it unless a restored
         * search has already moved the state on.
         */
        STATE_NOT_SET, STATE_DEFAULT, STATE_PROGRESS, STATE_ERROR, STATE_NO_RESULTS, STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
    }

    var isRuntimePermissionsSupported = false
    var isScopedStorageSupported = false
    var permissionChecker: ActivityPermissionChecker? = null
    var isInitialHomeSearch = false
    var isPickerMode = false
    /**
     * The setter dispatches only real changes, so setting the same value twice fires
     * keyboardVisibleChanged once.
     */
    var keyboardVisible = false
        set(value) {
            if (field == value) return
            field = value
            keyboardVisibleChanged.dispatch(value)
        }

    /**
     * Always replaced with a new list rather than changed in place, which is why the editing
     * methods below copy or filter it first.
     */
    val items = ValueSignal<List<SuggestionItem>>(emptyList())
    val state = ValueSignal(State.STATE_NOT_SET)
    val geoLocationMode = ValueSignal(false)
    val searchHint = ValueSignal(Localizer.get("Search"))
    val geoLocationButtonModel = CurrentLocationController(this)
    val keyboardVisibleChanged = Signal<Boolean>()
    /**
     * Carries the index of a row whose content changed, such as its loading flag or weather.
     */
    val itemChangeSignal = Signal<Int>()
    val suggestionsLoaded = Signal<List<MenuItemViewModel>?>()
    val searchText = Signal<String>()
    val searchDone = Signal<Any?>()
    val searchFocus = Signal<Any?>()
    val locationPermissionRequest = Signal<Any?>()

    val onActivityRequest = Signal<ActivityRequest>()
    /** The main window's requests, by its window ids: an activity to open over the search. */
    val onWindowTransition = Signal<ActivityRequest>()
    val onPermissionDialog = Signal<PermissionDialogRequest>()
    val onLocationSelected = Signal<LocationSearchResult>()
    val onHideRequest = Signal<Boolean>()
    val onOpen = Signal<Any>()
    val onClosed = Signal<Any>()
    val onToast = Signal<ToastState>()

    /**
     * The last trimmed query; onQueryChanged compares against it to skip text that has not really
     * changed.
     */
    private var query = ""
    private var searchTask: JsonDownloadTask? = null
    private var infoTask: LocationInfoDownloadTask? = null
    private var itemDeleteListener: ((Int, LocationListItem) -> Unit)? = null
    /**
     * Guards release() so that onClosed fires only after a start().
     */
    private var started = false

    private val locationManager
        get() = YoModel.locationManager

    fun setOnItemDeleteListener(listener: ((Int, LocationListItem) -> Unit)?) {
        itemDeleteListener = listener
    }

    /**
     * After restoreState has started a search, the query is non-empty and the state is
     * STATE_PROGRESS, so start() neither shows the recent list nor resets the state.
     */
    fun start() {
        started = true
        geoLocationMode.value = locationManager.isGeoLocationEnabled()
        if (query.isEmpty()) showRecents()
        if (state.value == State.STATE_NOT_SET) {
            state.value = if (isInitialHomeSearch && isGeoLocationOffered()) State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION else State.STATE_DEFAULT
        }
        onOpen.dispatch(this)
        if (keyboardVisible || isInitialHomeSearch) searchFocus.dispatch(null)
    }

    fun resume() {
        geoLocationMode.value = locationManager.isGeoLocationEnabled()
    }

    /**
     * Only the server search is cancelled here; an info download keeps running until release().
     */
    fun viewDestroyed() {
        searchTask?.cancel()
        searchTask = null
    }

    fun release() {
        infoTask?.cancel()
        infoTask = null
        if (started) onClosed.dispatch(this)
        started = false
    }

    fun saveState(map: MutableMap<String, Any>) {
        map["query"] = query
    }

    /**
     * A missing or non-string entry counts as an empty query and restores nothing.
     */
    fun restoreState(map: Map<String, Any?>) {
        val restored = map["query"] as? String ?: ""
        if (restored.isNotEmpty()) setSearchText(restored)
    }

    /** Back closes the search; it is always handled here. */
    fun onBackPressed(): Boolean {
        close(true)
        return true
    }

    fun onOutsideTouch() {
        close(true)
    }

    fun onQueryChanged(text: String) {
        // For example, "  Paris " and then "Paris " both trim to "Paris", so the second edit
        // starts no new search.
        val q = text.trim()
        if (q == query) return
        query = q
        searchTask?.cancel()
        searchTask = null
        if (q.isEmpty()) {
            showRecents()
            state.value = State.STATE_DEFAULT
            return
        }
        search(q)
    }

    /**
     * The text is sent to the view first so the field shows it, then it runs through the same path
     * as typed input.
     */
    fun setSearchText(text: String) {
        searchText.dispatch(text)
        onQueryChanged(text)
    }

    fun onClearPressed() {
        onQueryChanged("")
    }

    /** Retry after an error repeats the last search. */
    fun onResetPressed() {
        if (query.isNotEmpty()) search(query)
    }

    /**
     * Pull-to-refresh repeats the current search, and does nothing while the query is empty.
     */
    fun onRefresh() {
        onResetPressed()
    }

    fun onGeoLocationButtonClick() {
        val checker = permissionChecker
        // The permission is asked for only when runtime permissions apply and a checker is set; if
        // it is still refused, nothing is selected.
        if (isRuntimePermissionsSupported && checker != null && !checker.isGranted(Permission.LOCATION)) {
            val request = PermissionDialogRequest(arrayOf(Permission.LOCATION))
            request.callback = object : LocationPermissionCallback() {
                override fun onPermissionResult(grantResults: IntArray) {
                    if (isPermissionGranted()) selectGeoLocation()
                }
            }
            onPermissionDialog.dispatch(request)
            return
        }
        selectGeoLocation()
    }

    fun onItemClick(item: LocationListItem) {
        val id = item.locationId
        // Home, the geolocation row and ids already in LocationInfoCollection are selected at
        // once, with no download.
        if (item.isHome || item.isGeoLocation || LocationInfoCollection.getOrNull(id) != null) {
            select(id, item.isHome)
            return
        }
        // A found location is known to the app only after its info has been downloaded.
        item.loading = true
        notifyItem(item)
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(id))
        task.manual = true
        infoTask = task
        // The loading flag is cleared even for a replaced task, but only the latest task may
        // select or show an error.
        task.onFinishSignal.addLambda { _: TaskEvent? ->
            item.loading = false
            notifyItem(item)
            if (infoTask !== task) return@addLambda
            infoTask = null
            val info = task.info
            if (!task.isSuccess || info == null) {
                onToast.dispatch(ToastState(Localizer.get("Error"), 0))
                return@addLambda
            }
            select(info.id, false)
        }
        task.start()
    }

    /** The row's menu: its properties, and removal for a recent location. */
    fun onSuggestionSelected(item: LocationListItem) {
        // The menu is stored on the item so that onItemMenuSelected can map a chosen index back to
        // it; Properties is always at index 0.
        val menu = ArrayList<MenuItemViewModel>()
        menu.add(MenuItemViewModel(MENU_PROPERTIES, Localizer.get("Properties")))
        // Removal is offered only for a recent location, never for the home or geolocation rows.
        if (!item.isHome && !item.isGeoLocation && locationManager.hasRecent(item.locationId)) {
            menu.add(MenuItemViewModel(MENU_REMOVE, Localizer.get("Delete")))
        }
        item.menuItems = menu
        suggestionsLoaded.dispatch(menu)
    }

    fun onItemMenuSelected(index: Int, item: LocationListItem) {
        // An index outside the stored menu matches no id and does nothing.
        when (item.menuItems.getOrNull(index)?.id) {
            MENU_PROPERTIES -> {
                val bundle = Bundle2()
                bundle.putString("extra_location_id", item.locationId)
                onActivityRequest.dispatch(ActivityRequest(REQUEST_LOCATION_PROPERTIES, bundle))
                // The same bundle goes out on both signals, once with the picker's request code
                // and once with the main window's id.
                onWindowTransition.dispatch(ActivityRequest(WINDOW_LOCATION_PROPERTIES, bundle))
            }
            MENU_REMOVE -> onItemDelete(item)
        }
    }

    /** The voice button: the main window recognizes speech into the search text. */
    fun onVoiceClick() = onWindowTransition.dispatch(ActivityRequest(WINDOW_SPEECH, null))

    fun onItemFavoriteClick(item: SuggestionItem) {
        // Builds the row's menu and then takes index 0, so this always opens Properties.
        if (item is LocationListItem) onItemMenuSelected(0, item.also { onSuggestionSelected(it) })
    }

    /** Removes a recent location; the screen may undo with restoreItem(). */
    fun onItemDelete(item: SuggestionItem) {
        val list = items.value
        // The position is taken before removal and handed to the delete listener, so restoreItem
        // can later put the row back in the same place.
        val position = list.indexOf(item)
        if (item !is LocationListItem || position == -1 || !locationManager.hasRecent(item.locationId)) return
        locationManager.removeRecent(item.locationId)
        locationManager.apply()
        // Rows are filtered by identity, so only this exact item object is removed.
        items.value = list.filter { it !== item }
        itemDeleteListener?.invoke(position, item)
    }

    fun onItemSwipe(index: Int) {
        getItemAt(index)?.let { onItemDelete(it) }
    }

    fun restoreItem(position: Int, item: LocationListItem) {
        locationManager.addRecent(item.locationId)
        locationManager.apply()
        val list = ArrayList(items.value)
        // The position is clamped: for example, position 5 in a list of 3 rows appends the item at
        // index 3.
        list.add(position.coerceIn(0, list.size), item)
        items.value = list
    }

    fun onItemMove(from: SuggestionItem?, to: SuggestionItem?) {
        val list = ArrayList(items.value)
        val i = list.indexOf(from)
        val j = list.indexOf(to)
        if (i == -1 || j == -1) return
        // Removing first and then inserting at j moves the item past its target: for [A, B, C],
        // moving A to C gives [B, C, A]. Only the shown list changes, not locationManager.
        list.add(j, list.removeAt(i))
        items.value = list
    }

    fun getItemAt(index: Int): SuggestionItem? = items.value.getOrNull(index)

    fun updateItemWeather(item: LocationListItem) {
        notifyItem(item)
    }

    fun onAppSettingsResult() {
        geoLocationMode.value = locationManager.isGeoLocationEnabled()
    }

    fun onLocationPropertiesResult(result: LocationResult) {
        // A change or rename rebuilds the list from locationManager, so the new names show.
        if (result.changed || result.renamed) showRecents()
    }

    /** The host has taken the picked location: it becomes the selected one (the home follows its moves) and the search closes. */
    fun onResultSelected(result: LocationSearchResult) {
        Logger.i(TAG, "onResultSelected: ${result.locationId}")
        // the first start's search chooses the home
        if (isInitialHomeSearch) locationManager.fixedHomeId = result.locationId
        // checkNotNull throws if the result carries no location id.
        locationManager.selectLocation(checkNotNull(result.locationId), result.isHome)
        locationManager.apply()
        close(false)
    }

    private fun close(animate: Boolean) {
        // searchDone is dispatched before the hide request, so listeners finish the search before
        // the view goes away.
        searchDone.dispatch(null)
        onHideRequest.dispatch(animate)
    }

    private fun select(id: String, isHome: Boolean) {
        // The home is never added to the recent list, and an id already there is not added again.
        if (!isHome && !locationManager.hasRecent(id)) {
            locationManager.addRecentAndPurgeOld(id)
            locationManager.apply()
        }
        // The home goes out by its resolved id, as the host's back stack and the picker take it.
        onLocationSelected.dispatch(LocationSearchResult(if (isHome) locationManager.resolveHomeId() else id, isHome))
    }

    private fun selectGeoLocation() {
        locationManager.setGeoLocationOn(true)
        locationManager.apply()
        geoLocationMode.value = true
        // Geolocation is the home row, so it is selected through HOME_ID and resolved in select().
        select(HOME_ID, true)
    }

    /**
     * Offered only when geolocation is available but not yet switched on.
     */
    private fun isGeoLocationOffered(): Boolean = locationManager.isGeoLocationAvailable && !locationManager.isGeoLocationEnabled()

    private fun notifyItem(item: LocationListItem) {
        // An item no longer in the list, for example after a new search replaced it, is silently
        // skipped.
        val i = items.value.indexOf(item)
        if (i != -1) itemChangeSignal.dispatch(i)
    }

    /** Home first, then the recent locations, by their names. */
    private fun showRecents() {
        val list = ArrayList<SuggestionItem>()
        val home = LocationListItem(HOME_ID)
        home.isHome = true
        home.isGeoLocation = locationManager.isGeoLocationEnabled()
        home.type = if (home.isGeoLocation) LocationListItem.LocationItemType.GEO_LOCATION else LocationListItem.LocationItemType.TARGET
        // A missing name falls back to "Home" for the home row and to the raw id for a recent row.
        home.secondaryName = nameOf(locationManager.resolveHomeId()) ?: Localizer.get("Home")
        list.add(home)
        for (id in locationManager.getRecentLocations()) {
            val item = LocationListItem(id)
            item.type = LocationListItem.LocationItemType.RECENT
            item.secondaryName = nameOf(id) ?: id
            item.swipeEnabled = true
            list.add(item)
        }
        items.value = list
    }

    private fun nameOf(id: String?): String? = id?.let { LocationInfoCollection.getOrNull(it)?.formatTitle() }

    private fun search(q: String) {
        state.value = State.STATE_PROGRESS
        // checkNotNull throws when no location server URL is set; the language and MAX_RESULTS go
        // into the URL.
        val url = LocationServer.composeLocationSearchUrl(checkNotNull(YoServer.locationServerUrl), q, Localizer.currentLanguage(), MAX_RESULTS, "")
        val task = JsonDownloadTask(url)
        searchTask = task
        // A result from a search replaced by newer typing is ignored by the identity check on
        // searchTask.
        task.onFinishSignal.addLambda { _: TaskEvent? ->
            if (searchTask !== task) return@addLambda
            searchTask = null
            if (!task.isSuccess) {
                state.value = State.STATE_ERROR
                return@addLambda
            }
            // An answer that is not a JSON array reads as no results and shows STATE_NO_RESULTS.
            val found = readResults(task.json as? JsonArray)
            items.value = found
            state.value = if (found.isEmpty()) State.STATE_NO_RESULTS else State.STATE_DEFAULT
        }
        task.start()
    }

    /** Each entry of the server's answer: id, name and description (the country). */
    private fun readResults(array: JsonArray?): List<SuggestionItem> {
        if (array == null) return emptyList()
        return array.map {
            val node = it.jsonObject
            // Every entry must have an id, because the !! throws without one; a missing name
            // becomes an empty string.
            val item = LocationListItem(node["id"]!!.jsonPrimitive.content)
            item.secondaryName = node["name"]?.jsonPrimitive?.content ?: ""
            item.displayName = node["description"]?.jsonPrimitive?.content
            item.type = LocationListItem.LocationItemType.TARGET
            item
        }
    }

    companion object {
        private const val TAG = "LocationSearchController"
        private const val HOME_ID = "#home"
        private const val MAX_RESULTS = 20
        private const val MENU_PROPERTIES = 1
        private const val MENU_REMOVE = 2
        /** The picker's request code and the main window's ids (MainFragment.openActivity). */
        const val REQUEST_LOCATION_PROPERTIES = 13
        const val WINDOW_LOCATION_PROPERTIES = 9
        /**
         * Has the same number as REQUEST_LOCATION_PROPERTIES, but it travels on onWindowTransition
         * rather than onActivityRequest.
         */
        const val WINDOW_SPEECH = 13
    }
}
