/*
 * Builds the list of weather stations a user can pick for one location, and fetches current
 * weather for each listed station on demand. loadStations downloads station JSON for the latitude
 * and longitude in the argument bundle. Its finish listener turns that JSON into StationItem
 * entries, puts the location's current station first and selected, and reports through loadState
 * and updateListener. requestWeather starts one WeatherDownloadTask per station; each result is
 * written onto the matching item and cached in weatherResults. selectStation keeps the items'
 * selected flags in step with selectedStationId and reports every changed item through
 * itemChangedListener.
 */
package weather.settings

import app.util.Bundle2
import app.diagnostics.CrashReporter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.common.Log2
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import app.data.result.LoadState2
import app.sound.TimeFormat
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon

class StationListController(arguments: Bundle2) {
    private val arguments = arguments
    val items = mutableListOf<StationItem>()
    private val momentWeather = MomentWeather()
    private val iconPicker = WeatherIconPicker()
    /**
     * Running weather downloads, keyed by station id or by an empty key when the item has none; an
     * entry is removed when its download finishes, and while present it blocks duplicate requests.
     */
    private val weatherTasks = hashMapOf<String, WeatherDownloadTask>()
    /**
     * Weather already applied, keyed by item id; requestWeather never reloads an id found here,
     * and loadStations does not clear it.
     */
    private val weatherResults = mutableMapOf<String?, WeatherInfo>()
    var selectedStationId: String = ""
        private set
    var loadState: LoadState2 = LoadState2.DEFAULT
    private var loadTask: JsonDownloadTask? = null
    private var loading = false
    /**
     * Once set true it is never reset, so after the first change every later selectStation call
     * re-applies the selection.
     */
    private var selectionChanged = false
    var itemChangedListener: ((StationItem) -> Unit)? = null
    var updateListener: (() -> Unit)? = null
    private val stationsLoadListener: EventListener<Event>
    private var waitForAll = false


    /**
     * At construction items is still empty, so selecting the current station here only records its
     * id; the item's selected flag comes later from addCurrentStation.
     */
    init {
        selectedStationId = ""
        val info: StationInfo? = readLocationInfo().stationInfo
        selectStation(info?.id ?: "")
        Log2.info(TAG, "init: selectedStationId=${selectedStationId}")
        stationsLoadListener = object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                Log2.info(TAG, "onStationsLoadFinish")
                val task = event as TaskEvent
                val loadTask = loadTask ?: throw IllegalStateException("Required value was null.")
                val error: RsError? = loadTask.error
                if (this@StationListController.loading) {
                    loadTestStations()
                    return
                }
                // Items are emptied before any outcome, so an error or a missing station array
                // leaves only the current station, or nothing when the location has no station
                // info.
                items.clear()
                if (error != null) {
                    Log2.info(TAG, ("onLoadFinish(), error..." + error.getErrorMessage()).trimIndent())
                    task.consume()
                    addCurrentStation(items)
                    loadState = LoadState2.ERROR
                    updateListener?.invoke()
                    return
                }
                // On the normal path the listener is detached and the reference dropped, so the
                // next loadStations call starts from a fresh task.
                this@StationListController.loadTask?.let {
                    it.onFinishSignal.remove(this)
                    this@StationListController.loadTask = null
                }
                // A cancelled download returns with items already cleared, without changing
                // loadState or notifying.
                if (loadTask.isCancelled) {
                    return
                }
                val json = loadTask.json ?: throw IllegalStateException("Required value was null.")
                val data: JsonObject = json.jsonObject
                val stationIdSet = HashSet<String>()
                var stationsArray: JsonArray?
                val stationElement: JsonElement? = JsonUtil.findElement(data, "station")
                if (stationElement is JsonArray) {
                    stationsArray = stationElement
                } else if (stationElement != null) {
                    stationsArray = JsonArray(listOf(stationElement.jsonObject))
                } else {
                    stationsArray = null
                }
                if (stationsArray == null) {
                    addCurrentStation(items)
                    loadState = LoadState2.ERROR
                    val l1 = updateListener
                    if (l1 != null) {
                        l1.invoke()
                    }
                    return
                }
                // The current station goes in first so it stays at index 0, which applyWeather
                // uses as its fallback item.
                val loadItems = mutableListOf<StationItem>()
                addCurrentStation(loadItems)
                val currentStationItem: StationItem? = loadItems.firstOrNull()
                var currentStationInfo: StationInfo? = currentStationItem?.stationInfo
                val length = stationsArray.count()
                for (i in 0..length - 1) {
                    val element = stationsArray?.get(i)
                    val json = element as JsonObject
                    var id = JsonUtil.findString(json, "id")
                    if (id == null) {
                        id = ""
                    }
                    // Ids are deduplicated before parsing, so the first element with a given id
                    // wins even if its StationInfo fails to parse; elements without an id share
                    // one empty key and only the first is considered.
                    if (stationIdSet.contains(id)) {
                        continue
                    }
                    stationIdSet.add(id)
                    val item = WeatherViewModel.stationLoader.parseStation(json)
                    val stationInfo = StationInfo.fromJson(json)
                    if (stationInfo == null) {
                        continue
                    }
                    // A downloaded entry for the current station refreshes that item's StationInfo
                    // instead of adding a second row.
                    if ((currentStationItem != null) && (currentStationInfo != null) && (currentStationInfo?.id == stationInfo?.id)) {
                        currentStationItem?.stationInfo = stationInfo
                        continue
                    }
                    item.stationInfo = stationInfo
                    loadItems.add(item)
                }
                items.addAll(loadItems)
                Log2.info(TAG, "onStationsLoadFinish: stations " + loadItems.size)
                loadState = LoadState2.SUCCESS
                updateListener?.invoke()
            }
        }
    }

    /**
     * Sets PROGRESS and notifies before the download starts; the finish listener is attached
     * before start.
     */
    private fun startLoadTask() {
        val url = WeatherViewModel.stationLoader.buildStationsUrl(readLatitude(), readLongitude())
        val task = JsonDownloadTask(url)
        task.setManual(true)
        task.onFinishSignal.add(stationsLoadListener)
        loadState = LoadState2.PROGRESS
        updateListener?.invoke()
        task.start()
        this.loadTask = task
    }

    /**
     * Picks the item by station id when a provider id is present, otherwise items[0]; callers must
     * ensure items is non-empty, as onWeatherDownloaded does. A null weatherJson leaves text null
     * and the icon UNSUPPORTED.
     */
    private fun applyWeather(providerId: String?, stationId: String, weatherJson: JsonObject?) {
        var item: StationItem = items[0]
        if (!providerId.isNullOrEmpty()) {
            item = items.find { it.stationInfo?.id == stationId } ?: item
        }
        val info = WeatherInfo()
        info.text = null
        info.iconId = WeatherIcon.UNSUPPORTED
        if (weatherJson != null) {
            // momentWeather is one shared instance overwritten on each call, so its values hold
            // only within this call.
            momentWeather.readJson(weatherJson)
            info.text = WeatherUtil.formatTemperature(momentWeather, false, false)
            info.iconId = iconPicker.pickNativeIconOffset(momentWeather, readIsNight())
            var time = momentWeather.updateTime.value
            if (time == 0L) {
                CrashReporter.recordException(IllegalStateException("StationsListActivity, updateTime is null"))
            }
            else {
                // Age is in milliseconds; an update 5,400,000 ms old gives seconds = 5400 for
                // formatAgo and nearby = true, since it exceeds 3,600,000 ms.
                var ago = TimeFormat.currentTimeMillis() - time
                var seconds = ago / 1000
                item.description = TimeFormat.formatAgo(seconds)
                item.nearby  = ago > 60 * 60 * 1000
            }
        }
        item.weatherInfo = info
        // Caching under item.id makes requestWeather skip this item from now on, whether the load
        // succeeded or not.
        weatherResults.put(item.id, info)
        Log2.debug(TAG, "onWeatherLoaded: " + item.toString() + ", success=" + (weatherJson != null))
    }

    /**
     * Appends a selected item for the location's current station when station info exists. The
     * provider falls back to "metar" when none is set for "current"; the summary is the simple id
     * unless it equals the name. Throws if the station info has no id.
     */
    private fun addCurrentStation(list: MutableList<StationItem>) {
        val info: StationInfo? = readLocationInfo().stationInfo
        if (info != null) {
            var provider = readLocationInfo().getProviderId("current")
            if (provider == null) {
                provider = "metar"
            }
            val name = info.name
            var simpleId = info.simpleId
            if (name == simpleId) simpleId = ""
            var item = StationItem(info.id ?: throw IllegalStateException("Required value was null."), name ?: "", provider, info)
            item.summary = simpleId
            item.selected = true
            item.official = !info.isPws
            item.distance= info.distanceKm
            list.add(item)
        }
    }

    private fun loadTestStations() {
        val items = mutableListOf<StationItem>()
        for (i in 1..10) {
            val id = "id-" + i
            val name = "name-" + i
            val providerId = "provider-" + i
            val data = emptyMap<String, JsonElement>()
            var info = StationInfo.fromJson(JsonObject(data)) ?: throw IllegalStateException("Required value was null.")
            val item = StationItem(id, name, providerId, info)
            item.summary = "summary-" + i
            items.add(item)
        }
        loadState = LoadState2.SUCCESS
        updateListener?.invoke()
    }

    /**
     * Returns early when a download for the same key is running. The request asks for the
     * location's "current" weather with the item's provider and names a station only for a
     * non-empty id. The task is registered before start, and a one-shot listener routes completion
     * to onWeatherDownloaded.
     */
    private fun loadWeather(item: StationItem) {
        Log2.debug(TAG, "loadWeather: item=" + item)
        var stationId = item.id
        var taskMapKey = stationId ?: ""
        if (weatherTasks.containsKey(taskMapKey)) {
            return
        }
        var providerId = item.providerId
        var request = WeatherRequest(readLocationId(), "current", providerId)
        request.clientItem = "stationsList"
        request.manual = true
        if (!stationId.isNullOrEmpty()) {
            request.stationId = stationId
        }
        var task = WeatherDownloadTask(request)
        task.onFinishSignal.once(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                onWeatherDownloaded(task, item)
            }
        })
        weatherTasks.put(taskMapKey, task)
        task.start()
    }

    /**
     * Finds the task by the request's station id, the same key loadWeather used; an unknown key
     * ends processing. After removal, results are dropped if items was emptied meanwhile. A failed
     * download still applies an empty WeatherInfo and reports the item, like a successful one.
     */
    private fun onWeatherDownloaded(task: WeatherDownloadTask, item: StationItem) {
        val request = task.request
        val taskMapKey = request.stationId ?: ""
        if (weatherTasks.containsKey(taskMapKey).not()) {
            return
        }
        weatherTasks.remove(taskMapKey)
        if (items.size == 0) {
            return
        }
        if (task.isSuccess.not()) {
            applyWeather(request.providerId, request.stationId ?: "", null)
            itemChangedListener?.invoke(item)
            return
        }
        val json = task.json ?: throw IllegalStateException("Required value was null.")
        val weatherJson = JsonUtil.findObject(json.jsonObject, "weather")
        applyWeather(request.providerId, request.stationId ?: "", weatherJson)
        itemChangedListener?.invoke(item)
    }

    /**
     * After this, loads and weather results still update items and state, but no callback is
     * invoked.
     */
    fun clearListeners() {
        updateListener = null
        itemChangedListener = null
    }

    /**
     * Skips items that already have a result or a running download. With waitForAll set, a request
     * goes through only while nothing has been loaded or started.
     */
    fun requestWeather(item: StationItem) {
        if (weatherResults.containsKey(item.id)) {
            return
        }
        if (weatherTasks.containsKey(item.id)) {
            return
        }
        if (waitForAll && (weatherResults.isNotEmpty() || weatherTasks.isNotEmpty())) {
            return
        }
        loadWeather(item)
    }

    /**
     * Cancels any running station load and empties items first. When either coordinate is NaN,
     * which is also what the readers return for a missing argument, the list is just the current
     * station with SUCCESS and no download.
     */
    fun loadStations() {
        Log2.info(TAG, "loadStationsAsync")
        loadTask?.cancel()
        items.clear()
        if (readLatitude().isNaN() || readLongitude().isNaN()) {
            Log2.info(TAG, "loadStationsAsync: invalid lat and lan")
            addCurrentStation(items)
            loadState = LoadState2.SUCCESS
            updateListener?.invoke()
            return
        }
        startLoadTask()
    }

    /**
     * Every selected item is cleared and reported before the item with the new id is selected and
     * reported; if no item has that id, none stays selected. selectedStationId is updated either
     * way.
     */
    fun selectStation(value: String) {
        if (value != selectedStationId) {
            selectionChanged = true
        }
        if (selectionChanged) {
            items.filter { it.selected }.forEach {
                it.selected = false
                itemChangedListener?.invoke(it)
            }
            val item = items.find { it.id == value }
            if (item != null) {
                item.selected = true
                itemChangedListener?.invoke(item)
            }
        }
        selectedStationId = value
    }

    /**
     * NaN marks a missing value, checked in loadStations.
     */
    private fun readLatitude(): Double {
        return arguments.getDouble("extraLatitudeId", Double.NaN)
    }

    /**
     * Throws when the location id argument is missing; readLocationInfo and every weather request
     * depend on it.
     */
    private fun readLocationId(): String {
        return arguments.getString("extraLocationId") ?: throw IllegalStateException("Required value was null.")
    }

    private fun readLocationInfo(): LocationInfo {
        return LocationInfoCollection.get(readLocationId())
    }

    private fun readLongitude(): Double {
        return arguments.getDouble("extraLongitudeId", Double.NaN)
    }

    /**
     * Defaults to false; applyWeather passes it to the icon picker.
     */
    private fun readIsNight(): Boolean {
        return arguments.getBoolean("extraIsNight", false)
    }
    companion object {
        private const val TAG = "StationListController"
    }
}
