/*
 * Downloads location info for a coordinate fix in the background, reports it to the geo location
 * monitor, then refreshes home weather when needed, all inside one WorkManager job. startWork
 * stores the future's completer and waits for the host model to load before onHostReady builds a
 * CompositeTask. The composite is kept in currentTask so onStopped can cancel it, and weather
 * lookups are appended to it from the location task's finish callback. When the composite
 * finishes, the worker waits for the model again and then settles the completer. The companion
 * schedules, cancels and queries one unique work named "download-geo-location-info", using REPLACE
 * so a newer fix supersedes a pending one.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.common.App
import app.common.Log2
import app.common.Task2
import app.diagnostics.CrashReporter
import app.host.YoHost
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import app.log.Logger
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import app.state.Devices

class DownloadGeoLocationInfoWorker(
    appContext: Context,
    private val params: WorkerParameters,
) : ListenableWorker(appContext, params) {

    /**
     * Set in startWork before any task starts, and resolved only in onTaskFinished.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    /**
     * Holds the whole composite, so one cancel in onStopped covers both the location stage and any
     * weather stage added later.
     */
    var currentTask: CompositeTask? = null

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            Logger.info("DownloadGeoLocationInfoWorker.startWork()")
            this@DownloadGeoLocationInfoWorker.completer = completer
            // onHostReady reads YoHost.instance.model, so input handling waits until the model has
            // loaded.
            YoHost.instance.loadModel(Task2 {
                onHostReady()
            })
        }
    }

    fun onHostReady() {
        // Stopped while the model was loading: no task is created, so onStopped has nothing to
        // cancel.
        if (isStopped) {
            Log2.info("onHostReady(), worker already stopped, skipped")
            return
        }
        val data = params.inputData
        // Missing keys read as NaN; only latitude and longitude are checked, and altitude and
        // accuracy are passed on even if they are NaN.
        val latitude = data.getDouble("latitude", Double.NaN)
        val longitude = data.getDouble("longitude", Double.NaN)
        val altitude = data.getDouble("altitude", Double.NaN)
        val accuracy = data.getFloat("accuracy", Float.NaN)
        val clientItem: String? = data.getString("clientItem")
        if (latitude.isNaN() || longitude.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=$latitude, lon=$longitude")
        }
        val locationManager = YoHost.instance.model.locationManager
        // The server request gets the coordinates narrowed to Float, while the monitor later
        // receives the original Double values.
        val serverRequest =
            yo.lib.mp.model.location.ServerLocationInfoRequest(latitude.toFloat(), longitude.toFloat())
        serverRequest.isBackground = YoHost.instance.applicationBackgroundMonitor.isBackground
        serverRequest.clientItem = clientItem
        // A missing clientItem is reported to the crash reporter, but the download still goes
        // ahead with a null clientItem.
        if (clientItem == null) {
            CrashReporter.recordException(IllegalStateException("clientItem missing"))
        }

        val task = LocationInfoDownloadTask(serverRequest)
        val compositeTask = CompositeTask()
        currentTask = compositeTask
        // The composite's finish callback fires once all of its children are done, including the
        // weather stage appended below, and it drives the final Result.
        compositeTask.setOnFinishCallbackFun { onTaskFinished(compositeTask) }
        compositeTask.add(task)
        task.name = task.name + ", from " + "DownloadGeoLocationInfoWorker"
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(e: TaskEvent) {
                val request = task.request
                val isSuccess = task.isSuccess
                Logger.info("DownloadGeoLocationInfoWorker.onFinish(), request=$request, isSuccess=$isSuccess")
                val error = task.error
                if (error != null) Logger.info("error=$error")
                // A cancelled location download updates nothing and adds no weather stage.
                if (task.isCancelled) return
                if (task.isSuccess) {
                    // A success without info is treated as an error.
                    val info = task.info ?: throw IllegalStateException("Required value was null.")
                    locationManager.geoLocationMonitor.locationInfoKnown(
                        latitude,
                        longitude,
                        altitude,
                        accuracy,
                        info
                    )
                    var weatherTask = CompositeTask()
                    weatherTask.name = "geojob.compositeTask.weather"
                    var jobController = YoHost.instance.jobsController
                    Logger.info("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=${jobController.isCurrentNeeded}")
                    // Each flag adds its own lookup. If both are false, an empty weatherTask is
                    // still appended.
                    if (jobController.isCurrentNeeded) {
                        weatherTask.add(
                            findWeatherRecord(
                                "current"
                            )
                        )
                    }
                    if (jobController.isForecastNeeded) {
                        weatherTask.add(
                            findWeatherRecord(
                                "forecast"
                            )
                        )
                    }
                    compositeTask.add(weatherTask)
                }
            }
        }
        Logger.info("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    override fun onStopped() {
        Logger.info("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation runs on the main thread via post. By then the composite may already have
        // finished, which is why isRunning is checked first.
        App.getMainThread().post {
            val task = currentTask
            if (task != null) {
                if (task.isRunning) {
                    task.cancel()
                }
                currentTask = null
            }
        }
    }

    private fun onTaskFinished(task: Task) {
        Logger.info("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // The Result is set only after loadModel calls back again. Cancellation takes precedence
        // over error, and an error yields failure rather than retry.
        YoHost.instance.loadModel {
            Logger.info("DownloadGeoLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) {
                completer.setCancelled()
            } else if (task.error != null) {
                completer.set(Result.failure())
            } else {
                Logger.info("DownloadGeoLocationInfoWorker, finish, success")
                completer.set(Result.success())
            }
        }
    }

    /**
     * Returns a NoopTask that is started at once and stays running until the cache search
     * resolves, so the parent composite waits for it. An updated record finishes it immediately.
     * An in-flight load for the same "#home" request also finishes it without a new load.
     * Otherwise it finishes when a fresh WeatherLoadTask ends, whether or not that load had an
     * error.
     */
    private fun findWeatherRecord(request: String): NoopTask {
        val task = NoopTask()
        task.start()

        val locationManager = YoHost.instance.model.locationManager
        locationManager.findBestTransientWeatherRecord(request, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
                    Logger.info("DownloadGeoLocationWorker, findBestTransientWeatherRecord(), callback(), request=${request},"
                        + " record: " + (if (record != null) "updated=" + record.isUpdated
                    + ", location=" + record.locationId else "null"))
                }
                // The record is missing or not updated, so a fresh load for "#home" is needed.
                if (record == null || !record.isUpdated) {
                    Logger.info("request=" + request + ", good weather record not found, instantly update weather")
                    val weatherRequest = locationManager.createWeatherRequest("#home", request)
                    weatherRequest.background = true
                    weatherRequest.clientItem = "geoJob_s"
                    // A load for the same location, request and provider is already running, so no
                    // duplicate is started.
                    if (WeatherManager.isLoading(
                            "#home",
                            request,
                            weatherRequest.providerId
                        )
                    )  {
                        task.done()
                        return
                    }
                    val task2 = WeatherLoadTask(weatherRequest)
                    task2.name = task2.name + ", from " + "DownloadGeoLocationInfoWorker"
                    val callback: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
                        override fun onEvent(e: TaskEvent) {
                            val request = task2.request
                            Logger.info("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=$request")
                            if (task2.error != null) Logger.info("error=${task2.error}")
                            // Removes the listener so it runs only once.
                            task2.onFinishSignal.remove(this)
                            // Guards against calling done on a task that has already finished.
                            if (!task.isFinished) {
                                task.done()
                            }
                        }
                    }
                    task2.onFinishSignal.add(callback)
                    task2.start()
                    return
                }
                // A cancelled placeholder is left as it is.
                if (!task.isCancelled) {
                    task.done()
                }
            }
        })
        return task
    }

    companion object {
        /**
         * Packs the fix into Data under the same keys that onHostReady reads. A null clientItem is
         * stored as null and later reported as missing.
         */
        fun start(
            latitude: Double,
            longitude: Double,
            altitude: Double,
            accuracy: Float,
            clientItem: String?,
        ) {
            Log2.info("DownloadGeoLocationInfoWorker.download(), scheduling...")
            val workManager = WorkManager.getInstance(YoHost.instance.context)
            val inputData = Data.Builder()
                .putDouble("latitude", latitude)
                .putDouble("longitude", longitude)
                .putDouble("altitude", altitude)
                .putFloat("accuracy", accuracy)
                .putString("clientItem", clientItem)
                .build()

            // The job waits for a connected network. When a retry is requested, the backoff is
            // exponential from 5000 ms, for example 5 s, then 10 s, then 20 s.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // If workManagerEnabled is false, nothing is enqueued and the fix is not processed.
            if (Devices.workManagerEnabled) {
                workManager.enqueueUniqueWork("download-geo-location-info", ExistingWorkPolicy.REPLACE, request)
            }
        }

        fun cancel() {
            val workManager = WorkManager.getInstance(YoHost.instance.context)
            workManager.cancelUniqueWork("download-geo-location-info")
        }

        /**
         * Blocks on the future and looks only at the first WorkInfo. Returns true for ENQUEUED or
         * RUNNING, and false for an empty list, any other state, or a failed lookup after
         * reporting it.
         */
        fun isScheduled(): Boolean {
            val workManager = WorkManager.getInstance(YoHost.instance.context)
            val workInfoListFuture = workManager.getWorkInfosForUniqueWork("download-geo-location-info")
            try {
                val workInfoList = workInfoListFuture.get()
                if (workInfoList.size != 0) {
                    val workInfo = workInfoList[0]
                    val state = workInfo.state
                    return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
                }
            } catch (e: ExecutionException) {
                CrashReporter.recordException(e)
            } catch (e: InterruptedException) {
                CrashReporter.recordException(e)
            }
            return false
        }
    }
}
