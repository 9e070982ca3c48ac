/*
 * Keeps an in-memory map of weather records keyed by location, request type and provider. It fills
 * the map from finished download tasks, drops expired records, and writes changed records as JSON
 * files under weatherCachePath. A download result goes through afterWeatherDownload to the success
 * or error handler, then into updateCache and putRecord, and then validateAction.reschedule.
 * Rescheduling leads to onValidate, which purges and then saves, and each save builds one
 * SaveTask. recordMap, runningSaveTask and isSavePending are shared state, and most entry points
 * first call the thread controller's checkThread. Listeners learn of changes through
 * onWeatherChange.
 */
package yo.lib.mp.model.weather.cache

import java.util.ArrayList
import java.util.LinkedHashMap

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.FileFactory
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.thread.ThreadBoundCall

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.diagnostics.CrashReporter
import app.sound.TimeFormat

import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

class WeatherCache(val weatherCachePath: String) {
    /**
     * Body of validateAction. Purging runs before saving, so a pending record that purgeRecords
     * removes from the map is not written by the save that follows.
     */
    private val onValidate = object : Task2 {
        override fun run() {
            purgeRecords()
            save()
        }
    }
    /**
     * Dispatched with a WeatherChangeEvent after each download result, after the four-argument
     * putRecord when info is true, and after every single-argument putRecord.
     */
    var onWeatherChange: Signal<Event> = Signal()
    @JvmField
    var onSaveTaskLaunch: Signal<Event> = Signal()
    /**
     * Keyed by createCacheKey. LinkedHashMap keeps insertion order, so purge and save visit
     * records in the order they were first added. The code casts values to non-null when reading.
     */
    private val recordMap: MutableMap<String, WeatherCacheRecord?> = LinkedHashMap()
    /**
     * Starts at 0, so the first purgeRecords call always scans the map.
     */
    private var lastPurgeGmt: Long = 0
    /**
     * Bound to the app thread controller. Every change that needs persisting calls reschedule on
     * it instead of saving directly.
     */
    private val validateAction: ThreadBoundCall =
        ThreadBoundCall(onValidate, "WeatherCache.validate", App.getThreadController())
    /**
     * Non-null while a SaveTask is running; save() uses it to refuse a second concurrent task.
     */
    private var runningSaveTask: Task? = null
    /**
     * Set when save() is called during a running save; onSaveTaskFinish consumes it.
     */
    private var isSavePending = false
    /**
     * Detaches itself from the finished task. It then either starts a follow-up SaveTask for
     * records flagged in the meantime, or clears runningSaveTask so the next save() can start at
     * once.
     */
    private val onSaveTaskFinish: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent) {
            val task = runningSaveTask
            if (task != null) {
                val onFinishSignal = task.onFinishSignal
                if (onFinishSignal != null) {
                    onFinishSignal.removeListener(this)
                }
            }
            if (isSavePending) {
                isSavePending = false
                Log2.d("restarting save task ...")
                // Records are collected now, not when the flag was set, so everything flagged
                // during the previous write is included.
                runningSaveTask = SaveTask(findRecordsToSave()).apply {
                    name = "myRunningSaveTask"
                    onFinishSignal.addListener(this@WeatherCache.onSaveTaskFinish)
                }
                val saveTask = runningSaveTask
                saveTask?.start()
            } else {
                runningSaveTask = null
            }
        }
    }

    /**
     * finds the records that are pending to be saved and resets the save flags of the records
     */
    private fun findRecordsToSave(): List<WeatherCacheRecord> {
        val map = recordMap
        val result: MutableList<WeatherCacheRecord> = ArrayList<WeatherCacheRecord>(map.size)
        for (key in map.keys) {
            val rec = map[key] as WeatherCacheRecord
            if (!rec.isSavePending) continue
            result.add(map[key] as WeatherCacheRecord)
            rec.isSavePending = false
        }
        return result
    }

    private fun log(s: String) {
        Log2.log("WeatherCache", s)
    }

    /**
     * Stores the error and the current time on the existing record, or on a newly created empty
     * one. successfulDownloadTime and the weather data are left untouched. The null check covers a
     * null value already stored under the key.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val e = task.error
        val gmt = TimeFormat.nowGmt()
        val record = getRecord(request, true)
        if (record != null) {
            record.error = e
            record.setDownloadTime(gmt)
            record.stationId = request.stationId
            record.isSavePending = true
        }
        validateAction.reschedule()
        val event = WeatherChangeEvent(request.locationId, request.requestId, request.providerId)
        onWeatherChange.dispatch(event)
    }

    /**
     * Requires task.json and a provider id in the response's weather object. When the provider id
     * is missing it records the request for the crash reporter and throws.
     */
    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        val request = task.request
        val responseJson = task.json ?: throw IllegalStateException("Required value was null.")
        val typeId = request.requestId
        val locationId = request.locationId
        val jo = responseJson.jsonObject
        val weather = jo["weather"]?.jsonObject
        // The normalized id is used for the records, while the change event at the end carries the
        // raw request locationId.
        val id = LocationId.normalizeIdNotNull(request.locationId)
        val serverProviderId = JsonUtil.getString(JsonUtil.getObject(weather, "provider"), "id")
        if (serverProviderId == null) {
            CrashReporter.setStringKey("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }
        if (DebugFlags.enabled) {
            Log2.d("WeatherCache.onWeatherDownloadSuccess(), url=${task.url}")
        }
        // Records are keyed by the provider resolved from the request, not by the provider the
        // server reports.
        val dataProviderId = request.resolveProviderId()

        // The mismatch is only reported as a non-fatal exception; processing continues.
        if (request.providerId == "rallelix-nowcasting" && request.providerId != serverProviderId) {
            CrashReporter.setStringKey("serverProviderId", serverProviderId)
            CrashReporter.setStringKey("url", task.url)
            CrashReporter.recordException(IllegalStateException("requested rallelix-nowcasting mismatch"))
        }

        if ("current" == typeId) {
            val record = CurrentWeatherRecord(id, typeId, dataProviderId)
            record.readWeatherJson(weather)
            updateCache(request, jo, record)

            // extract nowcasting record
            val nowcasting = JsonUtil.getObject(jo, "nowcasting")
            if (nowcasting != null) {
                // TODO: remove hardcoded ID's
                val requestTemp =
                    WeatherRequest(
                        locationId = locationId,
                        requestId = "nowcasting",
                        providerId = request.providerId
                    )
                val forecastRecord = ForecastWeatherRecord(id, "nowcasting", dataProviderId)
                forecastRecord.readNowcastingJson(weather, nowcasting)
                updateCache(requestTemp, jo, forecastRecord)
            }
        } else if ("forecast" == typeId) {
            val record = ForecastWeatherRecord(id, typeId, dataProviderId)
            record.readForecastJson(weather)
            record.setUrl(task.url)
            val updateTime = record.updateTime
            val gmt = TimeFormat.nowGmt()
            // 2 days in milliseconds: 48 * 3,600,000 = 172,800,000. A stale forecast only triggers
            // a warning and is still cached.
            val twoDaysMs = 172800000L

            if (gmt - updateTime > twoDaysMs) {
                Log2.warning("ForecastWeatherRecord update time is older than 2 days, updateTime=$updateTime, gmt=$gmt")
            }
            updateCache(request, jo, record)
        } else {
            // Unknown types throw before the server info update, the reschedule and the event.
            throw IllegalArgumentException("Unknown request type $typeId")
        }

        // The server info is updated before listeners are told about the change.
        updateServerLocationInfo(task)
        validateAction.reschedule()
        val event = WeatherChangeEvent(locationId, typeId, dataProviderId)
        onWeatherChange.dispatch(event)
    }

    /**
     * Runs at most once per CURRENT_WEATHER_EXPIRATION_MS (24 h). Forecast records live 5 days
     * from their download time and all others 1 day. Example: records downloaded 25 h ago are
     * removed if they are current records, and kept if they are forecasts.
     */
    private fun purgeRecords() {
        App.getThreadController().checkThread()

        val diff = App.getTimeMillis() - lastPurgeGmt
        if (diff < CURRENT_WEATHER_EXPIRATION_MS) {
            return
        }

        var removeCount = 0
        // Removal goes through the iterator so the map can shrink while it is being walked.
        val iterator = recordMap.entries.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next().key
            val rec = recordMap[key] as WeatherCacheRecord
            val expiration = when (rec.requestId) {
                "forecast" -> FORECAST_WEATHER_EXPIRATION_MS
                else -> CURRENT_WEATHER_EXPIRATION_MS
            }
            val d = rec.downloadTimeAsDate
            if (App.getTimeMillis() - d < expiration) continue
            iterator.remove()
            removeCount++
        }
        // Updated even when nothing was removed, so the next scan waits another full day.
        lastPurgeGmt = App.getTimeMillis()
        if (removeCount != 0) {
            Log2.i(LOG_TAG, "purgeRecords: purged $removeCount. Record count ${recordMap.size}")
        }
    }

    /**
     * Only one SaveTask runs at a time. A call during a save just sets isSavePending, and
     * onSaveTaskFinish starts the follow-up.
     */
    private fun save() {
        Log2.i(LOG_TAG, "WeatherCache.save()")
        App.getThreadController().checkThread()
        if (runningSaveTask != null) {
            log("save: Attempt to save while saving")
            isSavePending = true
            return
        }
        runningSaveTask = SaveTask(findRecordsToSave()).apply {
            name = "myRunningSaveTask"
            onFinishSignal.addListener(this@WeatherCache.onSaveTaskFinish)
        }
        val saveTask = runningSaveTask
        saveTask?.start()
    }

    /**
     * Stamps the record with download times and cache age, then stores it. It calls putRecord with
     * validate and info false, because the callers reschedule and dispatch themselves;
     * isSavePending is set here directly. Without httpHeaders it returns early and the record is
     * not stored at all.
     */
    private fun updateCache(request: WeatherRequest, response: JsonObject, record: WeatherCacheRecord) {
        val gmt = TimeFormat.nowGmt()
        val httpHeaders = response["httpHeaders"]?.jsonObject
        if (httpHeaders == null) {
            Log2.e("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }
        // Stays -1 when maxAge is missing or not a number, and is then stored as expireAgeSec.
        var maxAgeS = -1
        val maxAgeSString = httpHeaders["maxAge"]?.jsonPrimitive?.content
        if (maxAgeSString != null) {
            try {
                maxAgeS = maxAgeSString.toInt()
            } catch (nfe: NumberFormatException) {
                CrashReporter.recordException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"))
            }
        } else {
            CrashReporter.recordException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        }
        // Caps at one day. Example: maxAge "172800" is stored as 86400.
        if (maxAgeS > MAX_AGE_LIMIT_SEC) {
            Log2.w("WeatherCache, maxAgeSec is too large", "maxAgeSec=$maxAgeS")
            maxAgeS = MAX_AGE_LIMIT_SEC
        }
        record.error = null
        record.successfulDownloadTime = gmt
        record.setDownloadTime(gmt)
        record.expireAgeSec = maxAgeS
        record.stationId = request.stationId
        record.isSavePending = true
        putRecord(request, record, false, false)
    }

    /**
     * Updates the server info of the location with the provider and the station reported by the downloaded weather.
     */
    private fun updateServerLocationInfo(task: WeatherDownloadTask) {
        // Copies the provider into the location's server info only when the request did not name
        // one. It copies the station only from current responses whose request named no station.
        val request = task.request
        val responseJson = task.json ?: throw IllegalStateException("Required value was null.")
        val typeId = request.requestId
        val locationId = request.locationId
        // TODO: support bundle requests
        val id = request.resolveProviderId()
        val jo = responseJson.jsonObject
        val weather = jo["weather"]?.jsonObject
        val stationInfo = if ("current" == typeId) StationInfo.fromJson(
            JsonUtil.getObject(weather, "station")
        ) else null
        // Unknown locations are skipped with a warning.
        val info = LocationInfoCollection.getOrNull(locationId)
        if (info == null) {
            Log2.warning("WeatherManager.updateLocationInfo(), info missing, id=" + locationId)
            return
        }
        val serverInfo = info.serverInfo
        if ("current" == typeId) {
            if (request.providerId == null) serverInfo.setProviderId(
                "current",
                id
            )
            if (request.stationId == null) serverInfo.stationInfo = stationInfo
        } else if ("forecast" == typeId && request.providerId == null) {
            serverInfo.setProviderId("forecast", id)
        }
        // The location info is applied and its server delta marked only when serverInfo reports
        // itself invalid after the setters above.
        if (serverInfo.isInvalid) {
            serverInfo.apply()
            info.requestDelta().server = true
            info.apply()
        }
    }

    /**
     * Handles the result of a finished weather download.
     */
    fun afterWeatherDownload(task: WeatherDownloadTask) {
        // Dispatches on task.error: any error goes to the error handler, otherwise the JSON is
        // processed.
        App.getThreadController().checkThread()
        val e = task.error
        if (e != null) {
            onWeatherDownloadError(task)
        } else {
            onWeatherDownloadSuccess(task)
        }
    }

    /**
     * Loads a record through WeatherCacheRecordLoadTask and passes task.record to the callback
     * once the task finishes. It does not put the loaded record into recordMap.
     */
    fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
        val task = WeatherCacheRecordLoadTask(request)
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                val record = task.record
                callback?.run(record)
            }
        }
        task.start()
    }

    /**
     * returns the record for the provided request.
     * If no records found creates an EMPTY record, if `createEmpty` is true
     *
     * @return created or found record
     */
    fun getRecord(request: WeatherRequest, createEmpty: Boolean): WeatherCacheRecord? {
        val providerId = request.resolveProviderId()
        App.getThreadController().checkThread()
        val key = createCacheKey(request.locationId, request.requestId, providerId)
        if (recordMap.containsKey(key)) {
            return recordMap.get(key)
        }
        var rec = recordMap.get(key)
        if (rec == null && createEmpty) {
            rec = WeatherCacheRecordLoadTask.buildCacheRecord(request)
            recordMap.put(key, rec)
        }
        return rec
    }

    /**
     * Puts the record into the cache under the key built from the request.
     *
     * @param validate marks the record for saving and schedules the validation
     * @param info dispatches a weather change event
     */
    fun putRecord(
        request: WeatherRequest,
        record: WeatherCacheRecord,
        validate: Boolean,
        info: Boolean
    ): WeatherCacheRecord {
        // When the request names no provider, the record's providerId becomes part of the key and
        // of the event.
        App.getThreadController().checkThread()
        var providerId = request.providerId
        if (providerId == null) {
            providerId = record.providerId
        }
        val normalizedLocationId = LocationId.normalizeIdNotNull(request.locationId)
        val key = createCacheKey(normalizedLocationId, request.requestId, providerId)
        recordMap.put(key, record)
        if (validate) {
            record.isSavePending = true
            validateAction.reschedule()
        }
        if (info) {
            val event = WeatherChangeEvent(normalizedLocationId, request.requestId, providerId)
            onWeatherChange.dispatch(event)
        }
        return record
    }

    /**
     * Builds the key from the record's own fields and always dispatches a change event. It neither
     * flags the record for saving nor reschedules validation.
     */
    fun putRecord(record: WeatherCacheRecord) {
        App.getThreadController().checkThread()
        val key = createCacheKey(
            LocationId.normalizeIdNotNull(record.locationId),
            record.requestId,
            record.providerId
        )
        recordMap[key] = record
        val event = WeatherChangeEvent(record.locationId, record.requestId, record.providerId)
        onWeatherChange.dispatch(event)
    }

    /**
     * Reschedules validation so the next SaveTask writes the user weather file, which happens only
     * while its save-pending flag is set.
     */
    fun userWeatherPending() {
        validateAction.reschedule()
    }

    /**
     * Prepares every writer when constructed: one JSON file per record, plus the user weather file
     * if pending. Records are serialized at construction, so later changes need another save.
     * Write errors are only logged.
     */
    private inner class SaveTask(records: List<WeatherCacheRecord>) : TaskGroup() {
        init {
            val n = records.size
            for (i in 0 until n) {
                val record = records[i]
                FilePath(weatherCachePath).makeDirectories()
                val path = FilePath(
                        weatherCachePath + "/" +
                            createCacheFileName(record))
                val text = JsonUtil.toJsonString(record.toJson())
                val file = path.absolutePath
                val saveTask = FileFactory.createTextWriter(file, text)
                saveTask.onFinishCallback = object : Task.Callback {
                    override fun onFinish(event: TaskEvent) {
                        val e = saveTask.error
                        if (e != null) {
                            Log2.e("WeatherCache.SaveTask, error...\n$e")
                        }
                    }
                }
                add(saveTask)
            }
            val userWeather: UserWeather = WeatherManager.userWeather
            // The flag is cleared when the task is built, not when the write succeeds.
            if (userWeather.isSavePending()) {
                userWeather.setSavePending(false)
                val text = JsonUtil.toJsonString(userWeather.toJson())
                val task = FileFactory.createTextWriter("$weatherCachePath/$USER_WEATHER_FILE_NAME", text)
                add(task)
            }
        }

        /**
         * Sends the launch event, with this task as target, before the child writers start.
         */
        override fun doStart() {
            val e = TaskEvent(TaskEvent.getLaunchType()).apply { target = this@SaveTask }
            onSaveTaskLaunch.dispatch(e)
            super.doStart()
        }
    }

    /**
     * Event of type "change"; providerId is null when neither the request nor the record names a
     * provider.
     */
    class WeatherChangeEvent(var locationId: String, var requestId: String, var providerId: String?) :
        Event("change") {

    }

    companion object {
        const val CACHE_FILE_EXTENSION: String = ".json"
        const val USER_WEATHER_FILE_NAME: String = "user_weather.json"
        private const val LOG_TAG = "WeatherCache"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms; it is also the minimum interval between purges.
         */
        private const val CURRENT_WEATHER_EXPIRATION_MS = (24 * 60 * 60 * 1000).toLong()
        private const val FORECAST_WEATHER_EXPIRATION_MS = CURRENT_WEATHER_EXPIRATION_MS * 5

        /**
         * 1 day
         */
        private const val MAX_AGE_LIMIT_SEC = 24 * 60 * 60

        fun createCacheFileName(record: WeatherCacheRecord): String {
            return createCacheFileName(record.locationId, record.requestId, record.providerId)
        }

        /**
         * Example: location L, "forecast", provider "p" gives stripGn(L) + "_forecast_p". A null
         * provider leaves off the last part.
         */
        fun createCacheKey(locationId: String, requestId: String, providerId: String?): String {
            var result = LocationId.stripGn(locationId) + "_" + requestId
            if (providerId != null) {
                result += "_" + providerId
            }
            return result
        }

        @JvmStatic
        fun createCacheFileName(locationId: String, requestId: String, providerId: String?): String {
            val cacheKey = createCacheKey(locationId, requestId, providerId)
            return (if (cacheKey.startsWith("gn:")) cacheKey.replace(
                "gn:",
                ""
            ) else cacheKey) + CACHE_FILE_EXTENSION
        }
    }
}
