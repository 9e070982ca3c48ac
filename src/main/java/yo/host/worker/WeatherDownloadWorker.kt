/*
 * Downloads weather for one location and request kind as a WorkManager periodic job. enqueue
 * schedules unique periodic work that carries locationId, requestId and clientItem. When the job
 * runs, startWork keeps the future's completer, waits for the host model to load and then calls
 * doWork. doWork ends the run at once when the location is unknown or the cached record is already
 * updated; otherwise loadWeather starts a WeatherLoadTask, and its finish listener turns the
 * outcome into success, retry or cancellation. loadTask is shared with onStopped, which cancels a
 * running download on the main thread.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.host.YoHost
import com.google.common.util.concurrent.ListenableFuture
import app.common.App
import app.common.Task2
import app.state.Devices
import app.display.DisplayUtils2
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import text.StringUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    /**
     * Set inside startWork before doWork runs; the worker's future completes only through this
     * completer.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    var loadTask: Task? = null

    /**
     * The future stays pending until some path sets or cancels completer, and doWork runs only
     * after the model load finishes, because it reads the model's location manager and weather
     * cache.
     */
    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture {
            completer = it
            YoHost.getInstance().loadModel(Task2 { doWork() })
        }
    }

    private fun loadWeather(locationId: String, requestId: String, clientItem: String) {
        var request = YoHost.getInstance().model.locationManager.createWeatherRequest(locationId, requestId)
        // If the same location, request and provider is already being downloaded, this run reports
        // success instead of starting a second load.
        if (WeatherManager.isLoading(locationId, requestId, request.providerId)) {
            completer.set(Result.success())
            return
        }
        request.background =YoHost.getInstance().applicationBackgroundMonitor.isInBackground
        request.clientItem = "${clientItem}_w"
        val cacheRecord = WeatherManager.getCache().getRecord(request, false)
        var providerId = request.providerId
        // When the request names no provider, the cached record's provider decides whether
        // background limits apply.
        if (providerId == null && cacheRecord != null) {
            providerId = cacheRecord.providerId
        }
        // For a provider that is limited in the background, the download is delayed only when the
        // ongoing notification is running and the screen is off; otherwise it starts without
        // delay.
        if (YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
            val ongoingNotificationController =
               YoHost.getInstance().notificationService
            val doPostpone = ongoingNotificationController != null && ongoingNotificationController.running
                    && !DisplayUtils2.isScreenOn(applicationContext)
            if (doPostpone) {
                // The delay is a remote config value in milliseconds, applied through
                // request.downloadDelay.
                val delay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
                request.downloadDelay = delay
            }
        }
        val loadTask = WeatherLoadTask(request)
        // Kept in a field so that onStopped can cancel it.
        this.loadTask = loadTask
        loadTask.name = loadTask.name + ", from WeatherJobService"
        // The listener holds both the task and this worker, and it detaches itself on the first
        // finish event.
        loadTask.onFinishSignal.addListener(TaskFinishListener(loadTask, this))
        loadTask.start()
    }

    fun doWork() {
        val data = params.inputData
        // Casting a missing key's null to String throws, so this depends on the three keys that
        // enqueue always writes.
        val locationId = data.getString("locationId") as String
        val info = LocationInfoCollection.getOrNull(locationId)
        // A location that is no longer in LocationInfoCollection cancels the run instead of
        // failing it.
        if (info == null) {
            completer.setCancelled()
            return
        }
        val requestId = data.getString("requestId") as String
        val clientItem = data.getString("clientItem") as String
        var locationManager = YoHost.getInstance().model.locationManager
        val request = locationManager.createWeatherRequest(locationId, requestId)
        // For the geolocated home, the best transient record is looked up through a callback,
        // which either completes the run or goes on to loadWeather.
        if ("#home" == locationId && locationManager.isGeoLocationEnabled()) {
            locationManager.findBestTransientWeatherRecord(requestId, object : WeatherCacheRecord.Callback {
                override fun run(record: WeatherCacheRecord?) {
                    val updatedWithinOneHour = record != null && record.isUpdated
                    if (updatedWithinOneHour) {
                        completer.set(Result.success())
                    } else {
                        loadWeather(locationId, requestId, clientItem)
                    }
                }
            })
            return
        }
        val cacheRecord = WeatherManager.getCache().getRecord(request, false)
        // An updated cache record means no download is needed in this period.
        val alreadyUpdated = cacheRecord != null && cacheRecord.isUpdated
        if (alreadyUpdated) {
            completer.set(Result.success())
            return
        }
        loadWeather(locationId, requestId, clientItem)
    }

    companion object {
        fun buildUniqueName(resolvedId: String, requestId: String): String {
            return "weather_download:$resolvedId/$requestId"
        }

        fun enqueue(resolvedId: String, requestId: String, clientItem: String) {
            // Only resolved ids are scheduled: ids that are empty after stripGn are rejected, and
            // so is any id containing '#'.
            require(!StringUtils.areEqual(LocationId.stripGn(resolvedId), "")) {
                "locationId is an empty string"
            }
            require(!resolvedId.contains("#"))
            val manager = WorkManager.getInstance(YoHost.getInstance().context)
            val uniqueName = buildUniqueName(resolvedId, requestId)
            // The remote value is in minutes, so 30 gives 30 * 60000 = 1,800,000 ms, and
            // WorkManager raises any period below its 15-minute minimum.
            val delay = YoModel.remoteConfig.getLongParameter("job_controller_update_interval_minutes")
            // A retry result backs off exponentially from 1000 ms, and each run waits for a
            // connected network.
            val request = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, delay * 60000L, TimeUnit.MILLISECONDS)
                .setInputData(
                    Data.Builder()
                        .putString("locationId", resolvedId)
                        .putString("requestId", requestId)
                        .putString("clientItem", clientItem)
                        .build())
                .addTag("weather_download")
                .addTag(uniqueName)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .build()
            if (Devices.workManagerEnabled) {
                // KEEP leaves a job already scheduled under the same unique name untouched, so
                // repeated refreshes neither reset its period nor replace its input data.
                manager.enqueueUniquePeriodicWork(uniqueName, ExistingPeriodicWorkPolicy.KEEP,  request)
            }
        }
    }

    /**
     * Waits for the model again before resolving: a cancelled task cancels the future, an error
     * asks WorkManager to retry with the backoff set in enqueue, and any other outcome succeeds.
     */
    private fun observeTaskCompletion(task: Task) {
        YoHost.getInstance().loadModel {
            if (task.isCancelled) {
                completer.setCancelled()
                return@loadModel
            }
            if (task.error != null) {
                completer.set(Result.retry())
            } else {
                completer.set(Result.success())
            }
        }
    }

    /**
     * The cancel is posted to the main thread, and clearing loadTask makes a second stop do
     * nothing.
     */
    override fun onStopped() {
        App.getMainThread().post {
            loadTask?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                loadTask = null
            }
        }
    }


    private class TaskFinishListener (private val task: WeatherLoadTask, private val worker: WeatherDownloadWorker): EventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            task.onFinishSignal.removeListener(this)
            // A cancelled task, as after onStopped, returns here without touching the completer.
            if (task.isCancelled) {
                return
            }
            worker.observeTaskCompletion(task)
        }
    }
}
