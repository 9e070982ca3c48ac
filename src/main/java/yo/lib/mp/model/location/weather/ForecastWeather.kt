/*
 * Keeps one location's forecast as a time-ordered list of intervals built from two cache records.
 * A cache change or a location change starts a CacheRecordsTask, which fetches the long-term
 * record (or a forecast from debugJson in its place) and then the nowcasting record. On success,
 * cacheRecordsReady() merges the two records, links each interval to the next and fires onChange.
 * The cache and task listeners are attached and removed through posts to the app's thread
 * controller, and a long-term record that arrives after dispose() is dropped.
 */
package yo.lib.mp.model.location.weather

import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.weather.part.WeatherLink
import app.common.App
import app.sound.TimeFormat
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

/**
 * The forecast of one location, the sibling of CurrentWeather: the long-term forecast intervals
 * with the nowcasting ones laid over their first hours, kept in step with the weather cache and
 * refreshed by an auto updater.
 */
class ForecastWeather(private val location: Location) {
    @JvmField
    val onChange = Signal<Event>()
    @JvmField
    val onNewTask = Signal<Event>()

    private val threadController = location.threadController

    /** The intervals in time order; nowcasting ones first where they exist. */
    @get:JvmName("forecastIntervalsValue")
    var forecastIntervals: List<WeatherInterval> = emptyList()
        private set

    fun getForecastIntervals(): List<WeatherInterval> = forecastIntervals

    /**
     * Set at each merge from the long-term record's provider id; null when the merge had no
     * long-term record.
     */
    private var lastResponseLongtermProviderId: String? = null

    fun getLastResponseLongtermProviderId(): String? = lastResponseLongtermProviderId

    val autoUpdater = WeatherUpdater(location)

    private var isAutoUpdate = false
    /**
     * Copied into every request that createRequest() builds, so a change reaches only later
     * requests.
     */
    private var downloadDelay = 0L
    /**
     * The record search in flight, kept so that a newer search can cancel it.
     */
    private var cacheRecordsTask: CacheRecordsTask? = null

    @JvmField
    internal var isDisposed = false

    /**
     * Both forecast and nowcasting records feed the merged list, so a change to either rebuilds
     * it; other locations and request ids are ignored.
     */
    private val onWeatherChange = EventListener<Event> { e ->
        if (isDisposed || location.mainId == null) return@EventListener
        val event = e as WeatherCache.WeatherChangeEvent
        if (event.locationId != location.mainInfo?.id) return@EventListener
        if (event.requestId != "forecast" && event.requestId != "nowcasting") return@EventListener
        updateWeather(createRequest())
    }

    /**
     * Only forecast load tasks of this location are passed on; nowcasting loads are not announced
     * on onNewTask.
     */
    private val onWeatherLoadTaskLaunch = EventListener<Event> { e ->
        if (isDisposed || location.mainId == null) return@EventListener
        val task = (e as NewTaskEvent).task as WeatherLoadTask
        val request = task.request
        if (request.locationId != location.mainInfo?.id || request.requestId != "forecast") return@EventListener
        onNewTask.dispatch(NewTaskEvent(task))
    }

    init {
        autoUpdater.name = "forecast/" + location.name
        // Listeners are added in a post, so they are not attached when the constructor returns,
        // and cache events fired before the post runs are not seen.
        App.getThreadController().post {
            WeatherManager.onNewTask.addListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.addListener(onWeatherChange)
        }
    }

    fun have(): Boolean = forecastIntervals.isNotEmpty()

    /** From the start of the first interval to the end of the last, null without a forecast. */
    val gmtRange: LongRange?
        get() = if (forecastIntervals.isEmpty()) null else forecastIntervals.first().start until forecastIntervals.last().end

    /** Whether rain, snow or hail is forecast for the rest of the location's day. */
    fun checkPrecipitationToday(): Boolean {
        val now = System.currentTimeMillis()
        val localNow = TimeFormat.toLocalTime(now, location.timeZone)
        val dayEnd = TimeFormat.localToGmt(TimeFormat.dayStart(localNow) + TimeFormat.DAY_MS, location.timeZone)
        return forecastIntervals.any { it.end > now && it.start < dayEnd && it.weather.sky.precipitation.isPrecipitation() }
    }

    /** The start of the location's current local day. */
    fun createTodayDate(): Long = TimeFormat.dayStart(TimeFormat.toLocalTime(System.currentTimeMillis(), location.timeZone))

    fun setAutoUpdate(value: Boolean) {
        if (isAutoUpdate == value) return
        isAutoUpdate = value
        autoUpdater.setEnabled(value)
    }

    /**
     * Ignored while the location has no main id, because createRequest() would throw; otherwise
     * the auto updater gets a request with the new delay at once.
     */
    fun setDownloadDelay(value: Long) {
        if (downloadDelay == value || location.mainId == null) return
        downloadDelay = value
        autoUpdater.setRequest(createRequest())
    }

    fun createRequest(): WeatherRequest {
        // Callers that may run without a main id check mainId first, as both listeners and
        // setDownloadDelay() do.
        val locationId = location.mainId ?: throw IllegalStateException("locationId is null")
        val request = location.locationManager.createWeatherRequest(locationId, "forecast")
        request.downloadDelay = downloadDelay
        return request
    }

    fun loadWeather(manual: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): WeatherLoadTask {
        val request = createRequest()
        request.localCacheExpiresMs = localCacheExpiresMs
        request.ignoreServerCache = ignoreServerCache
        request.manual = manual
        // A running task for the same location, forecast and provider is returned as it is, so the
        // manual and cache flags given here do not reach it.
        WeatherManager.findWeatherTask(request.locationId, "forecast", request.providerId)?.let { return it }
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * Throws through createRequest() when the location has no main id.
     */
    fun locationChange() {
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    /**
     * The first match wins: nowcasting intervals come first, so a time covered by both kinds gets
     * the nowcasting interval.
     */
    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? = forecastIntervals.firstOrNull { it.contains(gmt) }

    /** The index of the interval holding the time, -1 if none. */
    fun findForecastPointIndexForGmt(gmt: Long): Int = forecastIntervals.indexOfFirst { it.contains(gmt) }

    private fun updateWeather(request: WeatherRequest) {
        // Only the latest request's records are merged; a failed search leaves the current list
        // unchanged.
        cacheRecordsTask?.let { if (it.isRunning) it.cancel() }
        val task = CacheRecordsTask(this, request)
        task.onFinishCallback = Task.Callback {
            cacheRecordsTask = null
            if (!task.isSuccess) return@Callback
            // The merge is posted to the location's thread controller rather than run inside the
            // task's callback.
            threadController.post(ForecastWeatherOnWeatherUpdateFinishOnFinishClosure1x1(this, task))
        }
        cacheRecordsTask = task
        task.start()
    }

    /** A forecast to show instead of the cached one (promo and debug screens), as the server sends it. */
    var debugJson: JsonObject? = null
        @JvmName("setDebugJsonValue") set

    fun setDebugJson(value: JsonObject?) {
        debugJson = value
    }

    /** The forecast provider's page, from the long-term record. */
    var weatherLink = WeatherLink()

    /** When the long-term forecast now shown was downloaded; 0 before any. */
    var downloadLongtermGmt: Long = 0

    /**
     * Worked example: the nowcasting intervals end at 11:00, and the long-term ones run 6–9, 9–12
     * and 12–15. The 6–9 interval is dropped, while 9–12 (which overlaps) and 12–15 are kept after
     * the nowcasting ones. With no nowcasting, the end is Long.MIN_VALUE and every long-term
     * interval is kept.
     */
    internal fun cacheRecordsReady(task: CacheRecordsTask) {
        val longterm = task.longtermRecord
        lastResponseLongtermProviderId = longterm?.providerId
        weatherLink = longterm?.link ?: WeatherLink()
        if (longterm != null) {
            // Without a long-term record, the previous download time stays.
            downloadLongtermGmt = longterm.downloadTimeAsDate
        }
        val intervals = ArrayList<WeatherInterval>()
        val nowcasting = task.nowcastingRecord?.intervals ?: emptyList()
        intervals.addAll(nowcasting)
        val nowcastingEnd = nowcasting.lastOrNull()?.end ?: Long.MIN_VALUE
        longterm?.intervals?.forEach { if (it.end > nowcastingEnd) intervals.add(it) }
        // Chains each interval to its successor, so an interval can reach the next one without the
        // list.
        for (i in 0 until intervals.size - 1) intervals[i].next = intervals[i + 1]
        intervals.lastOrNull()?.next = null
        forecastIntervals = intervals
        onChange.dispatch(DeltaEvent("change", Any()))
    }

    /**
     * Listener removal is posted like their addition, so events already queued may still arrive;
     * isDisposed makes them return early.
     */
    fun dispose() {
        isDisposed = true
        autoUpdater.dispose()
        App.getThreadController().post {
            WeatherManager.onNewTask.removeListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.removeListener(onWeatherChange)
        }
    }

    /** Finds the long-term and nowcasting records of a request; clones are kept. */
    class CacheRecordsTask(private val host: ForecastWeather, @JvmField val request: WeatherRequest) : Task() {
        var longtermRecord: ForecastWeatherRecord? = null
            private set
        var nowcastingRecord: ForecastWeatherRecord? = null
            private set

        /**
         * The main geo location takes its record through the location manager's search for the
         * best transient record; any other location asks the cache for the request's own record.
         */
        override fun doStart() {
            val cache = WeatherManager.cache
            if (host.location.isMainGeoLocation) {
                host.location.locationManager.findBestTransientWeatherRecord("forecast", ForecastWeatherCacheRecordsTaskDoStartClosure(cache, this))
            } else {
                cache.asyncRequestRecord(request, object : WeatherCacheRecord.Callback {
                    override fun run(record: WeatherCacheRecord?) {
                        onLongtermRecordReady(record)
                    }
                })
            }
        }

        /**
         * The long-term step always runs before the nowcasting step, and the nowcasting load
         * starts only from here.
         */
        fun onLongtermRecordReady(record: WeatherCacheRecord?) {
            if (isCancelled || host.isDisposed) return
            longtermRecord = (record as? ForecastWeatherRecord)?.let { WeatherCacheRecord.clone(it) as ForecastWeatherRecord }
            // A debug forecast replaces whatever record was found.
            host.debugJson?.let { json ->
                longtermRecord = ForecastWeatherRecord(request.locationId, "forecast", request.providerId).also { it.readForecastJson(json) }
            }
            // Uses the same location and provider as the long-term request.
            val nowcastingRequest = WeatherRequest(request.locationId, "nowcasting", request.providerId)
            val loadTask = WeatherCacheRecordLoadTask(nowcastingRequest)
            loadTask.onFinishCallback = ForecastWeatherCacheRecordsTaskRequestNowcastingRecordClosure(loadTask, this)
            loadTask.start()
        }

        /**
         * A record that is not a forecast record leaves nowcasting null, and the merge then uses
         * the long-term intervals alone.
         */
        fun setNowcastingRecord(record: WeatherCacheRecord) {
            nowcastingRecord = record as? ForecastWeatherRecord
        }

        fun mainRecordsReady() {
            // A cancelled search never calls done().
            if (isCancelled) return
            done()
        }
    }
}
