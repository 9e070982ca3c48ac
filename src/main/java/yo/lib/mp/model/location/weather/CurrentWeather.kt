/*
 * Holds the current-conditions weather of one location in a MomentWeather, together with whether
 * that weather has expired. createRequest builds a request from the location's main id, the chosen
 * provider id and the download delay. updateWeather runs a CacheRecordTask that looks the record
 * up in the weather cache, trying a transient record first for a geo-location. The task's finish
 * callback posts cacheRecordReady, which copies the record into weather, restarts the expiration
 * timer and dispatches onChange. Listeners on WeatherManager's new-task, cache-change and change
 * signals are added in a post on the app thread after construction and are removed the same way in
 * dispose.
 */
package yo.lib.mp.model.location.weather

import app.common.App
import app.common.Task2
import app.diagnostics.CrashReporter
import app.locale.Localizer
import app.sound.DelayTimer
import app.sound.TimeFormat
import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.GlThreadController
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.part.WeatherLink

class CurrentWeather(private val location: Location) {
    companion object {

        /**
         * Default age limit in seconds used by updateExpired: 10800 s is 3 hours.
         */
        private const val DEFAULT_EXPIRATION_AGE_SEC = 10800L
        /**
         * Age limit used instead when presentationSafeExpirationAge is true: 28800 s is 8 hours.
         */
        private const val PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 28800L

        /**
         * Make PWS weather go out of date sooner
         */
        private const val PWS_EXPIRATION_AGE_SEC = 4800L
    }

    @JvmField
    var weather = MomentWeather()
    /**
     * Provider id of the last record applied by cacheRecordReady; it stays null until a non-null
     * record arrives and is kept when a null record clears the weather.
     */
    var lastResponseProviderId: String? = null
        private set

    /**
     * Copied into every request that createRequest builds.
     */
    private var downloadDelay: Long = 0

    /**
     * Returns early when the value is unchanged or the location has no main id, since
     * createRequest throws on a null main id. Only the auto-updater gets the new request; no cache
     * lookup starts here.
     */
    fun setDownloadDelay(downloadDelay: Long) {
        if (this.downloadDelay == downloadDelay) return
        if (location.mainId == null) return

        this.downloadDelay = downloadDelay
        val request = createRequest()
        autoUpdater.setRequest(request)
    }

    /**
     * Mirrors the auto-updater's enabled state so that setAutoUpdate forwards only real changes.
     */
    private var isAutoUpdate = false

    /**
     * Set to ‘true’ automatically calls update until set to ‘false’
     */
    fun setAutoUpdate(isAutoUpdate: Boolean) {
        threadController.checkThread()
        if (this.isAutoUpdate == isAutoUpdate) return
        this.isAutoUpdate = isAutoUpdate
        autoUpdater.setEnabled(isAutoUpdate)
    }

    private var mainProviderId: String? = null

    /**
     * A changed provider id starts a cache lookup with the new request at once and hands the same
     * request to the auto-updater. Unlike setDownloadDelay, there is no main-id check, so
     * createRequest throws IllegalStateException when the location has no main id.
     */
    fun setMainProviderId(mainProviderId: String?) {
        App.getThreadController().checkThread()
        if (this.mainProviderId == mainProviderId) return
        this.mainProviderId = mainProviderId
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }


    /**
     * Downloaded time in Unix time GMT
     */
    @JvmField
    var downloadGmt: Long = 0

    /**
     * Taken from the current weather; updateExpired treats a NaN value as unknown and leaves the
     * weather unexpired.
     */
    val updateTime: Long get() = weather.updateTime.value


    /**
     * Both reading and writing require the location's thread. The setter dispatches onChange only
     * when the value actually changes, so the repeated isExpired = false in updateExpired stays
     * silent.
     */
    var isExpired = false
        get() {
            threadController.checkThread()
            return field
        }
        set(value) {
            threadController.checkThread()
            if (field == value) return
            field = value
            onChange.dispatch(DeltaEvent(Event.changeType(), Any()))
        }

    /**
     * When true, updateExpired uses the 8-hour limit instead of the 3-hour one, unless the
     * location's station is a PWS, which always gets the PWS limit.
     */
    @JvmField
    var presentationSafeExpirationAge = false

    fun have(): Boolean = weather.have

    @JvmField
    var onChange = Signal<Event>()
    private val threadController: GlThreadController
    @JvmField
    var onNewTask = Signal<Event>()
    var weatherLink = WeatherLink()
        private set
    /**
     * The setter also marks all of the location's delta. CacheRecordTask reads this value in
     * doStart; when it is non-null, mainRecordReady replaces the found cache record with one
     * parsed from this JSON.
     */
    var debugJson: JsonObject? = null
        @JvmName("setDebugJsonValue")
        set(value) {
            field = value
            location.delta.all = true
        }

    /**
     * Setter for callers that use the renamed JVM setter; it goes through the property setter, so
     * the location delta is still marked.
     */
    fun setDebugJson(value: JsonObject?) {
        debugJson = value
    }
    /**
     * updateExpired replaces its delay before each start; its tick goes to tickExpired, which sets
     * isExpired to true.
     */
    private val expirationTimer = DelayTimer(1000, 1)

    private val tickExpired = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            isExpired = true
        }
    }
    private val onWeatherLoadTaskLaunch = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            weatherLoadTaskLaunch(event)
        }
    }
    private val onWeatherChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            weatherChange(event)
        }
    }
    private val onWeatherManagerChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            globalProviderChange()
        }
    }

    /**
     * Automatically updates weather every so hours
     */
    val autoUpdater: WeatherUpdater

    /**
     * Latest lookup started by updateWeather; the finish callback clears it and dispose cancels
     * it.
     */
    private var weatherUpdateTask: CacheRecordTask? = null
    /**
     * Clears the task slot on every finish, including failure; only a successful task's record is
     * applied.
     */
    private val onWeatherUpdateFinish = object : Task.Callback {
        override fun onFinish(e: TaskEvent) {
            App.getThreadController().checkThread()

            weatherUpdateTask = null

            val task = e.task as CacheRecordTask
            if (!task.isSuccess) return


            // cacheRecordReady checks the location's thread, so the record is handed over through
            // that thread's controller, and it is dropped if dispose ran before the post executes.
            threadController.post(object : Task2 {
                override fun run() {
                    if (isDisposed) return
                    cacheRecordReady(task.currentRecord)
                }
            })
        }
    }

    /**
     * Set by dispose and checked by posted callbacks, event handlers and CacheRecordTask, so work
     * that arrives late after disposal is ignored.
     */
    @JvmField
    internal var isDisposed = false

    init {
        threadController = location.threadController
        expirationTimer.onTick.addListener(tickExpired)
        autoUpdater = WeatherUpdater(location)
        autoUpdater.name = "current/" + location.name
        // The subscriptions are posted to the app thread; dispose removes them with a post on the
        // same controller, so removal is queued after addition.
        App.getThreadController().post {
            // Update weather when provider is changed
            WeatherManager.onNewTask.addListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.addListener(onWeatherChange)
            WeatherManager.onChange.addListener(onWeatherManagerChange)
        }
    }

    /**
     * Weather cache found record
     */
    internal fun cacheRecordReady(record: CurrentWeatherRecord?) {
        // A null record clears the weather but leaves downloadGmt, weatherLink,
        // lastResponseProviderId and the expiry state as they were. onChange is dispatched in both
        // branches.
        threadController.checkThread()

        if (record == null) {
            weather.clear()
        } else {
            val w = record.weather
            lastResponseProviderId = w.provider.id

            // The record's error, when present, is set after setContent and before apply, so the
            // applied weather carries it.
            weather.setContent(w)
            val error = record.error
            if (error != null) {
                weather.error = error
            }
            weather.apply()

            weatherLink = record.weather.link
            downloadGmt = record.downloadTimeAsDate
            // Must follow setContent and apply, because updateExpired reads updateTime from the
            // weather that was just applied.
            updateExpired()
        }

        onChange.dispatch(DeltaEvent(Event.changeType(), Any()))
    }

    /**
     * On a global provider change, re-reads the cache, starts or reuses a non-manual network load
     * with localCacheExpiresMs -1, and passes the new request to the auto-updater. Locations
     * without a main id are skipped.
     */
    private fun globalProviderChange() {
        App.getThreadController().checkThread()

        if (location.mainId == null) return

        val request = createRequest()
        updateWeather(request)
        loadWeather(false, -1, false)
        autoUpdater.setRequest(request)
    }

    /**
     * Resets isExpired to false and stops the timer, then decides again. A NaN update time or one
     * in the future (negative age) leaves the weather unexpired with no timer running.
     */
    private fun updateExpired() {
        threadController.checkThread()

        isExpired = false
        expirationTimer.stop()

        val value = updateTime

        if (TimeFormat.isNaN(value)) return

        // Integer seconds since the update: the millisecond difference divided by 1000 and
        // truncated.
        val age = ((TimeFormat.currentTimeMs() - value) / 1000f).toLong()
        if (age < 0) return

        var maxAge = if (presentationSafeExpirationAge) PRESENTATION_SAFE_EXPIRATION_AGE_SEC else DEFAULT_EXPIRATION_AGE_SEC

        // The PWS limit overrides both the default and the presentation-safe limit: 4800 s is 80
        // minutes.
        val stationInfo = location.info?.stationInfo
        if (stationInfo != null && stationInfo.isPws) {
            /**
             * Make PWS weather go out of date sooner
             */
            maxAge = PWS_EXPIRATION_AGE_SEC
        }


        // Example with the default limit and an update 2 hours ago: age 7200 s, time left (10800 −
        // 7200) × 1000 = 3,600,000 ms. An update 4 hours ago gives a negative value and expires at
        // once.
        val timeLeftMillis = (maxAge - age) * 1000L

        if (timeLeftMillis < 0) {
            // already out of date
            isExpired = true
            return
        }

        // The extra second makes the tick land just after the limit rather than exactly on it;
        // with the example above the delay is 3,601,000 ms.
        expirationTimer.setDelay(timeLeftMillis + 1000)
        expirationTimer.reset()
        expirationTimer.start()
    }


    /**
     * The previous task is cancelled only when the new one reports its start, right after
     * location.weather is told of the update. Until then the old lookup can still finish.
     */
    private fun updateWeather(request: WeatherRequest) {
        App.getThreadController().checkThread()

        // stop previous if running
        val oldTask = weatherUpdateTask

        val task = CacheRecordTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        task.onStartSignal.addPersistentListener(object : EventListener<TaskEvent> {
            override fun onEvent(event: TaskEvent) {
                App.getThreadController().checkThread()

                location.weather.weatherUpdateStart(task)
                if (oldTask != null && oldTask.isRunning) oldTask.cancel()
            }
        })

        weatherUpdateTask = task
        task.start()
    }

    /**
     * Reacts only to cache changes for this location's main info id and the "current" request id.
     * It casts the event, so any other event type throws.
     */
    private fun weatherChange(b: Event?) {
        App.getThreadController().checkThread()

        if (isDisposed) return
        if (location.mainId == null) return

        val e = b as WeatherCache.WeatherChangeEvent
        val locationId = e.locationId
        val requestId = e.requestId
        if (locationId != location.mainInfo?.id || requestId != "current") {
            return
        }

        updateWeather(createRequest())
    }

    /**
     * Re-dispatches a newly launched WeatherLoadTask on onNewTask only when it targets this
     * location's main info id, the "current" request and the provider the location manager
     * currently selects for that location.
     */
    private fun weatherLoadTaskLaunch(b: Event?) {
        App.getThreadController().checkThread()

        if (isDisposed) return
        if (location.mainId == null) return

        val e = b as NewTaskEvent
        val task = e.task as WeatherLoadTask
        val request = task.request
        val locationId = request.locationId
        val requestId = request.requestId
        val providerId = request.providerId
        val id = location.mainInfo?.id
        if (locationId != id || requestId != "current" || providerId != location.locationManager.findSelectedProviderId(id, "current")) {
            return
        }
        onNewTask.dispatch(NewTaskEvent(task))
    }

    /**
     * Throws IllegalStateException when the location has no main id. A null mainProviderId is
     * passed through to the location manager unchanged.
     */
    fun createRequest(): WeatherRequest {
        App.getThreadController().checkThread()
        val locationId = location.mainId ?: throw IllegalStateException("locationId is null")
        val providerId = mainProviderId
        val request = location.locationManager.createWeatherRequest(locationId, "current", providerId)
        request.downloadDelay = downloadDelay
        request.clientItem = location.clientItem
        return request
    }

    /**
     * The timer and the auto-updater stop immediately. Task cancellation and listener removal are
     * posted to the app thread, where the listeners were added.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true
        expirationTimer.stop()
        autoUpdater.dispose()
        App.getThreadController().post {
            weatherUpdateTask?.cancel()
            weatherUpdateTask = null
            WeatherManager.onNewTask.removeListener(onWeatherLoadTaskLaunch)
            WeatherManager.cache.onWeatherChange.removeListener(onWeatherChange)
            WeatherManager.onChange.removeListener(onWeatherManagerChange)
        }
    }

    /**
     * When WeatherManager already has a task for the same location, "current" request and
     * provider, that task is returned. In that case the manual, localCacheExpiresMs and
     * ignoreServerCache values of the new request are not used.
     */
    fun loadWeather(manual: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): WeatherLoadTask {
        App.getThreadController().checkThread()
        val request = createRequest()
        request.localCacheExpiresMs = localCacheExpiresMs
        request.ignoreServerCache = ignoreServerCache
        request.manual = manual

        // reuse the task that is already loading the same weather
        val task = WeatherManager.findWeatherTask(request.locationId, "current", request.providerId)
        if (task != null) {
            return task
        }
        val newTask = WeatherLoadTask(request)
        newTask.start()
        return newTask
    }

    /**
     * Rebuilds the request from the location's current main id, re-reads the cache and updates the
     * auto-updater's request.
     */
    fun locationChange() {
        App.getThreadController().checkThread()
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    override fun toString(): String {
        return "provider=$lastResponseProviderId\nexpired=$isExpired\n$weather"
    }

    /**
     * Captures the location manager, resolved main id, clientItem and geo-location flag in its
     * constructor on the app thread, and throws NullPointerException when mainInfo is null. The
     * result is left in currentRecord, which stays null when nothing is found or the record has
     * the wrong type.
     */
    internal class CacheRecordTask(private val host: CurrentWeather, @JvmField internal val request: WeatherRequest) : Task() {
        var currentRecord: CurrentWeatherRecord? = null

        private val locationManager: LocationManager
        private val resolvedId: String
        private val clientItem: String?
        private val isGeoLocation: Boolean
        private var debugJson: JsonObject? = null

         init {
            App.getThreadController().checkThread()

            val location = host.location
            this.locationManager = location.locationManager

            this.resolvedId = location.mainInfo?.id?:throw NullPointerException("location.mainInfo is null")
            this.clientItem = location.clientItem
            this.isGeoLocation = location.isMainGeoLocation
        }

        override fun doStart() {
            App.getThreadController().checkThread()
            debugJson = host.debugJson
            val cache = WeatherManager.cache
            // Geo-locations try the location manager's best transient record first and fall back
            // to the asynchronous cache request when it returns null.
            if (isGeoLocation) {
                // transient records for geo-location should be searched via location manager
                locationManager.findBestTransientWeatherRecord("current", object : WeatherCacheRecord.Callback {
                    override fun run(record: WeatherCacheRecord?) {
                        if (record == null) {
                            // search local cache (requires async request)
                            cache.asyncRequestRecord(request, OnRecordReady())
                        } else {
                            mainRecordReady(record)
                        }
                    }
                })
            } else {
                cache.asyncRequestRecord(request, OnRecordReady())
            }
        }

        /**
         * Cache record found
         *
         * @param r record
         */
        internal fun mainRecordReady(r: WeatherCacheRecord?) {
            // The order of checks matters. Debug JSON replaces the record even when the cache
            // found one. A cancelled task or disposed host returns without finishing. A disposed
            // location finishes with an error.
            App.getThreadController().checkThread()

            var r = r
            if (debugJson != null) {
                r = CurrentWeatherRecord(resolvedId, "current", "metar")
                r.readWeatherJson(debugJson!!)
            }

            if (isCancelled) {
                return
            }

            if (host.isDisposed) {
                return
            }

            if (host.location.isDisposed) {
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }



            // A record of the wrong type is reported to CrashReporter and the task finishes
            // successfully with currentRecord still null.
            if (r != null) {
                if (r !is CurrentWeatherRecord) {
                    CrashReporter.setStringKey("record", r.toString())
                    CrashReporter.recordException(IllegalStateException("record is not CurrentWeatherRecord"))
                    done()
                    return
                }

                // A clone of the record is stored, not the record handed in by the cache.
                currentRecord = r.clone() as CurrentWeatherRecord
            }

            done()
        }

        /**
         * Routes the cache's asynchronous reply into mainRecordReady after checking the app
         * thread.
         */
        internal inner class OnRecordReady : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                App.getThreadController().checkThread()
                mainRecordReady(record)
            }
        }
    }
}
