package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import yo.lib.mp.model.location.geo.GeoLocationInfo
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import java.util.Locale

/**
 * Which locations the app shows: the home (a fixed one, or where the device is when geo-location
 * is on, or where the IP places it), the selected one ("#home" follows home), the recent ones and
 * the geo-locations visited. Changes are announced on apply() and saved by the repository.
 */
class LocationManager {
    @JvmField
    val onChange = Signal<Event>()
    val onStart = Signal<Event>()

    val repository = LocationRepository(this)
    val loadTask: LocationManagerLoadTask by lazy { LocationManagerLoadTask(this) }
    val geoLocationInfo = GeoLocationInfo()
    val geoLocationMonitor: GeoLocationMonitor by lazy { GeoLocationMonitor(this) }
    val location: Location by lazy { Location(this, "app") }

    var infoDownloader: LocationInfoDownloader = SimpleLocationInfoDownloader()
    private var geoInfoDownloader: GeoLocationInfoDownloader? = null

    var isStarted = false
        private set

    /** The home the user fixed; null while home follows geo-location or no home is known yet. */
    var fixedHomeId: String? = null
        set(value) {
            val id = LocationId.normalizeIdOrNull(value)
            if (field == id) return
            field = id
            requestDelta().home = true
        }

    var selectedId: String = "#home"
        private set

    var isGeoLocationOn = false
        @JvmName("setGeoLocationOnValue") set(value) {
            if (field == value) return
            field = value
            requestDelta().home = true
        }

    /** Set by the host when the device can find where it is and may. */
    var isGeoLocationAvailable = true

    /** Where the server placed the device by its IP address, when that was asked. */
    var ipLocationInfo: IpLocationInfo? = null
        private set

    private var ipTask: Task? = null

    val isIpLocationDetectTaskPending: Boolean
        get() = ipTask?.isRunning == true

    /** Weather of an older geo-location is shown meanwhile only within this distance. */
    var transientWeatherRadiusMeters = 5000f

    private val recents = ArrayList<String>()
    private val visitedGeoLocationIds = ArrayList<String>()
    private var delta: LocationManagerDelta? = null

    val isFixedHomeDefined: Boolean
        get() = fixedHomeId != null

    fun isGeoLocationEnabled(): Boolean = isGeoLocationOn

    fun setGeoLocationOn(value: Boolean) {
        isGeoLocationOn = value
    }

    fun getGeoInfoDownloader(): GeoLocationInfoDownloader? = geoInfoDownloader

    fun setGeoInfoDownloader(downloader: GeoLocationInfoDownloader?) {
        geoInfoDownloader = downloader
    }

    fun start() {
        isStarted = true
        onStart.dispatch(Event("start"))
    }

    /** "#home" to the home's id; any other id normalized. */
    fun resolveId(id: String?): String? {
        if (id == null) return null
        if (id == HOME) return resolveHomeId()
        return LocationId.normalizeId(id)
    }

    fun resolveHomeId(): String {
        if (isGeoLocationEnabled()) geoLocationInfo.locationId?.let { return LocationId.normalizeId(it) }
        fixedHomeId?.let { return it }
        ipLocationInfo?.locationId?.let { return LocationId.normalizeId(it) }
        return DEFAULT_HOME_ID
    }

    /** The city of a location: districts resolve to their city. */
    fun resolveCityIdOrNull(id: String?): String? {
        val resolved = resolveId(id) ?: return null
        val info = LocationInfoCollection.getOrNull(resolved) ?: return resolved
        return if (info.serverInfo.isDistrict) LocationId.normalizeIdOrNull(info.serverInfo.cityId) else resolved
    }

    fun resolveCityId(id: String?): String = resolveCityIdOrNull(id) ?: throw IllegalStateException("city id missing for $id")

    /** Selects a location; with followHome the selection stays on "#home" as home moves. */
    @JvmOverloads
    fun selectLocation(id: String, followHome: Boolean = false) {
        val newId = if (followHome || id == HOME) HOME else LocationId.normalizeId(id)
        if (newId != HOME && newId != resolveHomeId()) addRecent(newId)
        if (selectedId == newId) return
        selectedId = newId
        requestDelta().selection = true
    }

    fun getRecentLocations(): List<String> = recents

    fun hasRecent(id: String): Boolean = recents.contains(LocationId.normalizeId(id))

    fun addRecent(id: String) {
        val normalized = LocationId.normalizeId(id)
        recents.remove(normalized)
        recents.add(0, normalized)
        requestDelta().recents = true
    }

    /** Adds the location in front and keeps the MAX_RECENT_COUNT newest. */
    fun removeRecent(id: String) {
        if (recents.remove(LocationId.normalizeId(id))) requestDelta().recents = true
    }

    fun addRecentAndPurgeOld(id: String) {
        addRecent(id)
        while (recents.size > MAX_RECENT_COUNT) recents.removeAt(recents.size - 1)
    }

    fun clearRecents() {
        if (recents.isEmpty()) return
        recents.clear()
        requestDelta().recents = true
    }

    /** Adds the ids after the present recents in the given order; with purgeOld keeps the MAX_RECENT_COUNT first. */
    fun addRecents(ids: List<String>, purgeOld: Boolean) {
        for (id in ids) {
            val normalized = LocationId.normalizeId(id)
            if (!recents.contains(normalized)) recents.add(normalized)
        }
        if (purgeOld) {
            while (recents.size > MAX_RECENT_COUNT) recents.removeAt(recents.size - 1)
        }
        requestDelta().recents = true
    }

    /** The first location found for a new user becomes home, unless geo-location tracks it. */
    fun addFirstAutoDetectedLocation(info: LocationInfo) {
        if (fixedHomeId == null && !isGeoLocationOn) fixedHomeId = info.id
        if (isGeoLocationOn) {
            geoLocationInfo.locationId = info.id
            addVisitedGeoLocation(info.id)
            geoLocationInfo.apply()
            requestDelta().lastGeoLocation = true
        }
    }

    private fun addVisitedGeoLocation(id: String) {
        visitedGeoLocationIds.remove(id)
        visitedGeoLocationIds.add(id)
        while (visitedGeoLocationIds.size > MAX_RECENT_COUNT) visitedGeoLocationIds.removeAt(0)
    }

    fun resetHomeToDefault() {
        fixedHomeId = null
        isGeoLocationOn = false
        selectedId = HOME
        requestDelta().all = true
    }

    /** Asks the server where the device is by its IP address; the answer becomes ipLocationInfo. */
    fun startIpLocationDetectTask(): LocationInfoDownloadTask {
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest.byIp())
        task.onFinishCallback = Task.Callback {
            val info = task.info
            if (task.isSuccess && info != null) {
                ipLocationInfo = IpLocationInfo(info.id)
                requestDelta().home = true
                apply()
            }
        }
        ipTask = task
        task.start()
        return task
    }

    // Whether this manager holds one monitoring request on the geo-location monitor.
    private var isGeoLocationWatched = false

    /** Holds one monitoring request while geo location is on, and releases it once it is off. */
    fun updateGeoLocationWatching() {
        val enabled = isGeoLocationEnabled()
        if (enabled == isGeoLocationWatched) return
        isGeoLocationWatched = enabled
        if (enabled) geoLocationMonitor.requestMonitoring() else geoLocationMonitor.releaseMonitoring()
    }

    fun onLocationPermissionChange() {
        requestDelta().home = true
        apply()
    }

    /** The provider picked for the location's city, else the one set for the request type. */
    fun findSelectedProviderId(locationId: String?, requestId: String): String? {
        val cityId = resolveCityIdOrNull(locationId)
        val info = cityId?.let { LocationInfoCollection.getOrNull(it) }
        return info?.getProviderId(requestId) ?: WeatherManager.getProviderId(requestId)
    }

    @JvmOverloads
    fun createWeatherRequest(locationId: String, requestId: String, providerId: String? = null): WeatherRequest {
        val resolvedId = resolveId(locationId) ?: throw IllegalStateException("location id unresolved: $locationId")
        return WeatherRequest(resolvedId, requestId, providerId ?: findSelectedProviderId(resolvedId, requestId))
    }

    /**
     * Brings the location's cached weather record of this request into the weather cache from
     * disk, without a download, so the weather that follows the cache shows it.
     */
    fun updateWeatherFromCache(locationId: String, requestId: String) {
        WeatherManager.cache.asyncRequestRecord(createWeatherRequest(locationId, requestId), null)
    }

    fun findBestTransientWeatherRecord(requestId: String, callback: WeatherCacheRecord.Callback) {
        findBestTransientWeatherRecord(createWeatherRequest(HOME, requestId), callback)
    }

    /**
     * The home's own record when fresh; while geo-location is on and it is not, the freshest one of
     * the geo-locations visited before, within transientWeatherRadiusMeters.
     */
    fun findBestTransientWeatherRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback) {
        WeatherManager.cache.asyncRequestRecord(request, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                if (record != null && record.isUpdated || !isGeoLocationEnabled()) {
                    LocationManagerFindBestTransientWeatherRecordClosure(callback).run(record)
                    return
                }
                val homeRecord = record
                deepFindBestTransientWeatherRecord(request.requestId, visitedGeoLocationIds.size - 2, object : WeatherCacheRecord.Callback {
                    override fun run(record: WeatherCacheRecord?) {
                        LocationManagerFindBestTransientWeatherRecordClosure2(callback).run(record ?: homeRecord)
                    }
                })
            }
        })
    }

    fun deepFindBestTransientWeatherRecord(requestId: String, visitedGeoLocationIndex: Int, callback: WeatherCacheRecord.Callback) {
        if (visitedGeoLocationIndex < 0) {
            callback.run(null)
            return
        }
        val oldId = visitedGeoLocationIds[visitedGeoLocationIndex]
        val oldInfo = LocationInfoCollection.getOrNull(oldId)
        if (oldInfo == null) {
            deepFindBestTransientWeatherRecord(requestId, visitedGeoLocationIndex - 1, callback)
            return
        }
        WeatherManager.cache.asyncRequestRecord(
            createWeatherRequest(oldId, requestId),
            LocationManagerDeepFindBestTransientWeatherRecordClosure(oldInfo, this, callback, requestId, visitedGeoLocationIndex),
        )
    }

    fun invalidate() {
        requestDelta().all = true
    }

    private fun requestDelta(): LocationManagerDelta {
        var d = delta
        if (d == null) {
            d = LocationManagerDelta()
            delta = d
        }
        return d
    }

    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.dispatch(DeltaEvent("change", d))
        if (isStarted) repository.save()
    }

    internal fun readStateJson(json: JsonObject) {
        fixedHomeId = JsonUtil.getString(json, "fixedHomeId")
        selectedId = JsonUtil.getString(json, "selectedId") ?: HOME
        isGeoLocationOn = JsonUtil.getBoolean(json, "geoLocationOn", false)
        recents.clear()
        JsonUtil.getArray(json, "recentLocations")?.forEach { e -> (e as? JsonPrimitive)?.content?.let { recents.add(LocationId.normalizeId(it)) } }
        visitedGeoLocationIds.clear()
        JsonUtil.getArray(json, "visitedGeoLocations")?.forEach { e -> (e as? JsonPrimitive)?.content?.let { visitedGeoLocationIds.add(it) } }
        JsonUtil.getString(json, "ipLocationId")?.let { ipLocationInfo = IpLocationInfo(it) }
        geoLocationInfo.readJson(JsonUtil.getObject(json, "geoLocation"))
        requestDelta().all = true
    }

    internal fun writeStateJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "fixedHomeId", fixedHomeId)
        JsonUtil.putString(map, "selectedId", selectedId)
        JsonUtil.putBoolean(map, "geoLocationOn", isGeoLocationOn)
        map["recentLocations"] = LocationRepository.idsToJson(recents)
        map["visitedGeoLocations"] = LocationRepository.idsToJson(visitedGeoLocationIds)
        JsonUtil.putString(map, "ipLocationId", ipLocationInfo?.locationId)
        geoLocationInfo.writeJson(JsonUtil.createChildMap(map, "geoLocation"))
    }

    /** The location the server found for the device's IP address. */
    class IpLocationInfo(val locationId: String?)

    companion object {
        const val HOME = "#home"
        const val MAX_RECENT_COUNT = 10
        /** The stub home until a real one is known: Oxford, always in the collection. */
        const val DEFAULT_HOME_ID = "gn:2640729"
        const val TRACE_RECENT_WEATHER_SEARCH = false

        @JvmStatic
        fun formatEarthCoordinateOrNull(value: Double): String? =
            if (value.isNaN()) null else String.format(Locale.US, "%.4f", value)

        @JvmStatic
        fun formatEarthCoordinateOrNull(value: Float): String? = formatEarthCoordinateOrNull(value.toDouble())

        @JvmStatic
        fun formatLatitudeOrNull(value: Float): String? = formatEarthCoordinateOrNull(value)

        @JvmStatic
        fun formatLongitudeOrNull(value: Float): String? = formatEarthCoordinateOrNull(value)

        @JvmStatic
        fun formatLatitudeOrNull(value: Double): String? = formatEarthCoordinateOrNull(value)

        @JvmStatic
        fun formatLongitudeOrNull(value: Double): String? = formatEarthCoordinateOrNull(value)
    }
}
