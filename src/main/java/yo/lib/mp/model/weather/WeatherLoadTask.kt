package yo.lib.mp.model.weather

import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Gets the weather of a request: from the cache while its record is fresh, else from the server
 * through a WeatherDownloadTask, whose answer the cache stores. Manual reloads come at most once per
 * MIN_MANUAL_UPDATE_INTERVAL_MS.
 */
class WeatherLoadTask(val request: WeatherRequest) : TaskGroup() {
    var downloadTask: WeatherDownloadTask? = null
        private set

    var record: WeatherCacheRecord? = null
        private set

    /** True when the record came out of this load fresh. */
    val isUpdated: Boolean
        get() = record?.isUpdated == true

    init {
        name = "WeatherLoadTask, " + request.requestId + "/" + request.locationId
        manual = request.manual
    }

    override fun doInit() {
        WeatherManager.taskLaunched(this)
        val cache = WeatherManager.cache
        val cached = cache.getRecord(request, false)
        if (cached != null && !needsDownload(cached)) {
            record = cached
            return
        }
        val task = WeatherDownloadTask(request)
        task.onFinishCallback = Task.Callback {
            if (task.isCancelled) return@Callback
            cache.afterWeatherDownload(task)
            record = cache.getRecord(request, false)
        }
        downloadTask = task
        add(task)
    }

    private fun needsDownload(record: WeatherCacheRecord): Boolean {
        if (record.stationId != request.stationId) return true
        val now = System.currentTimeMillis()
        if (request.manual) return now - record.downloadTimeAsDate >= MIN_MANUAL_UPDATE_INTERVAL_MS
        if (request.ignoreLocalCache) return true
        if (!record.isUpdated) return true
        val maxAge = request.localCacheExpiresMs
        return maxAge > 0 && now - record.successfulDownloadTime > maxAge
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        WeatherManager.taskFinished(this)
    }

    override fun toString(): String = "WeatherLoadTask, request: $request"

    companion object {
        const val MIN_MANUAL_UPDATE_INTERVAL_MS = 5000L
    }
}
