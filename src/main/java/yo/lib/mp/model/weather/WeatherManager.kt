/*
 * Singleton that owns the weather cache, the provider choice for each request, the list of running
 * load tasks and the user's weather, and reports on them through signals. Changes are batched:
 * setters call invalidate, and a later apply dispatches onChange once, and only if something was
 * invalidated. Load tasks register through taskLaunched and taskFinished, which maintain the list
 * that findWeatherTask and isLoading search and fire onNewTask and onWeatherTaskFinish. Provider
 * choices and the first-home providers are saved and restored through writeJson and readJson.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.file.StorageRoot
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.weather.cache.WeatherCache

/**
 * The weather side of the model: the cache, the running loads, the providers chosen for current
 * weather and forecast (null for the server's choice) and the user's own weather.
 */
object WeatherManager {
    fun updateWeatherFromCache(locationId: String, requestId: String) {
        YoModel.locationManager.updateWeatherFromCache(locationId, requestId)
    }

    val onChange = Signal<Event>()
    val onNewTask = Signal<Event>()
    val onWeatherTaskFinish = Signal<Event>()

    @JvmField
    val FORECAST_PROVIDERS = arrayOf("foreca", "yrno", "openmeteo")
    @JvmField
    val DEBUG_FORECAST_PROVIDERS = arrayOf("foreca", "yrno", "openmeteo", "rallelix")

    private val PROVIDER_NAMES = mapOf(
        "foreca" to "Foreca", "yrno" to "yr.no", "openmeteo" to "Open-Meteo", "rallelix" to "Rallelix",
        "metar" to "METAR", "nws" to "National Weather Service", "rallelix-nowcasting" to "Rallelix",
    )

    private var weatherCachePath: String? = null

    /** Where the cache keeps its files; by default the "weather" folder of the app's cache dir. */
    fun getWeatherCachePath(): String = weatherCachePath ?: (StorageRoot.cacheDirPath + "/" + WeatherManagerKt.CACHE_DIR_PATH)

    fun setWeatherCachePath(path: String) {
        weatherCachePath = path
        // Dropping the instance makes the next cache access build a new cache at the new path.
        cacheInstance = null
    }

    private var cacheInstance: WeatherCache? = null

    val cache: WeatherCache
        /**
         * Created on first access and kept until the path changes.
         */
        @JvmName("cacheValue") get() = cacheInstance ?: WeatherCache(getWeatherCachePath()).also { cacheInstance = it }

    @JvmStatic
    fun getCache(): WeatherCache = cache

    @JvmField
    val userWeather = UserWeather()

    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set

    /**
     * Keyed by request id, such as "current" or "forecast"; a missing key means the server's
     * choice.
     */
    private val providerIds = HashMap<String, String>()
    private val tasks = ArrayList<WeatherLoadTask>()
    private var isInvalid = false

    @JvmStatic
    fun getProviderId(requestId: String): String? = providerIds[requestId]

    /** "default" and null both mean the server's choice. */
    @JvmStatic
    fun setProviderId(requestId: String, providerId: String?) {
        val id = if (providerId == "default") null else providerId
        // Returns without invalidating when the value is unchanged, so a no-op never triggers
        // onChange.
        if (providerIds[requestId] == id) return
        if (id == null) providerIds.remove(requestId) else providerIds[requestId] = id
        invalidate()
    }

    fun resolveProviderId(requestId: String): String? = providerIds[requestId]

    /** The server's own choice has no id on this side. */
    fun getDefaultProviderId(requestId: String): String? = null

    @JvmStatic
    fun getProviderName(providerId: String?): String {
        if (providerId == null || providerId == "default") return "Default"
        // Unknown ids are shown with a capital first letter, e.g. "foo" becomes "Foo".
        return PROVIDER_NAMES[providerId] ?: providerId.replaceFirstChar { it.uppercase() }
    }

    /**
     * Keeps only the first word, e.g. "National Weather Service" gives "National"; names without a
     * space come back whole.
     */
    fun getShortProviderName(providerId: String?): String = getProviderName(providerId).substringBefore(" ")

    fun createFirstHomeWeatherProviders(homeId: String): FirstHomeWeatherProviders? {
        val providers = FirstHomeWeatherProviders(this, homeId)
        firstHomeWeatherProviders = providers
        invalidate()
        return providers
    }

    fun findWeatherTask(locationId: String, requestId: String, providerId: String?): WeatherLoadTask? {
        val id = LocationId.normalizeIdOrNull(locationId)
        // Location ids are compared in normalized form, while the provider id must match exactly,
        // so null finds only tasks without their own provider.
        return tasks.firstOrNull {
            LocationId.normalizeIdOrNull(it.request.locationId) == id && it.request.requestId == requestId && it.request.providerId == providerId
        }
    }

    fun isLoading(locationId: String, requestId: String, providerId: String?): Boolean =
        findWeatherTask(locationId, requestId, providerId) != null

    internal fun taskLaunched(task: WeatherLoadTask) {
        tasks.add(task)
        onNewTask.dispatch(NewTaskEvent(task))
    }

    internal fun taskFinished(task: WeatherLoadTask) {
        tasks.remove(task)
        onWeatherTaskFinish.dispatch(TaskEvent(task, TaskEvent.FINISH))
    }

    fun invalidate() {
        isInvalid = true
    }

    /**
     * Several invalidate calls before one apply yield a single onChange.
     */
    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(Event("change"))
    }

    fun readJson(json: JsonObject?) {
        // Only the "current" and "forecast" entries are read and written; other request ids set
        // through setProviderId are not kept.
        providerIds.clear()
        JsonUtil.getString(json, "currentProviderId")?.let { providerIds["current"] = it }
        JsonUtil.getString(json, "forecastProviderId")?.let { providerIds["forecast"] = it }
        firstHomeWeatherProviders = FirstHomeWeatherProviders.buildFromJson(this, JsonUtil.getObject(json, "firstHome"))
        // Loaded state counts as unchanged, so a following apply stays silent.
        isInvalid = false
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "currentProviderId", providerIds["current"])
        JsonUtil.putString(map, "forecastProviderId", providerIds["forecast"])
        // Written only when present; readJson passes the "firstHome" child to buildFromJson to
        // rebuild them.
        firstHomeWeatherProviders?.let { it.writeJson(JsonUtil.createChildMap(map, "firstHome")) }
    }
}
