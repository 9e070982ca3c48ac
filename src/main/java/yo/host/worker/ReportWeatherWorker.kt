/*
 * Sends one weather observation to the server as a background WorkManager job. `start` puts a
 * WeatherWorkData into the job's input and enqueues it as a single unique job. When the job runs,
 * `startWork` moves onto the YoHost thread and drops the report if the observation is older than
 * its keep window. Otherwise `sendWeather` turns the input into string parameters and passes them
 * to WeatherReportSender. The sender's callback completes the future with success or retry, and
 * cancelling the future aborts the request held in `sendTask`.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.common.DebugFlags
import app.state.Devices
import app.host.YoHost
import app.log.Logger
import network.InternetAccessLock
import report.WeatherReportSender
import app.sound.TimeFormat
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.server.YoServer
import java.util.concurrent.TimeUnit

class ReportWeatherWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    /**
     * Request returned by the sender, kept only so that a cancelled future can abort it; it is
     * cleared once cancelled.
     */
    private var sendTask: WeatherReportSender.Request? = null
    /**
     * Assigned in the first YoHost post, before any code path that completes it, so that
     * sendWeather and the sender callback can reach it.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<ListenableWorker.Result>


    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        Logger.i(TAG, "startWork:")

        val future = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            YoHost.getInstance().post {
                myCompleter = completer
                YoHost.getInstance().post {
                    val workData = WeatherWorkData.fromWorkData(inputData)
                    val now = TimeFormat.currentGmtMillis()

                    // Age of the observation in ms. For example, an observation made 600000 ms ago
                    // with keepWeatherMs of 300000 gives 600000 > 300000, so the work is cancelled
                    // instead of sent.
                    val delay = now - workData.utcObserved
                    if (delay > workData.keepWeatherMs) {
                        Logger.i(TAG, "skipping work because data is too old - ${delay} ms")
                        completer.setCancelled()
                    } else {
                        sendWeather(inputData)
                    }
                }
            }
        }

        // Runs on HandlerExecutor when the future settles. Only a cancellation, from a stale
        // report or from WorkManager stopping the job, needs to abort the pending sender request.
        future.addListener({
            if (future.isCancelled) {
                sendTask?.let {
                    it.cancel()
                    sendTask = null
                }
            }
            if (future.isDone) {
                Logger.i(TAG, "done")
            }
        }, HandlerExecutor.getInstance())
        return future

    }

    private fun sendWeather(data: Data) {
        Logger.i(TAG, "send: gmt=${TimeFormat.format(WeatherWorkData.fromWorkData(data).utcObserved)}")
        val map: Map<String, Any?> = data.keyValueMap

        // Null and NaN values and the holdFor entry are not sent
        val cleanedMap = map.filterValues { data ->
            if (data == null) return@filterValues false
            val f = data as? Float
            if (f != null && f.isNaN()) return@filterValues false
            val d = data as? Double
            if (d != null && d.isNaN()) return@filterValues false
            true
        }.filterKeys { it != "holdFor" }

        // Every remaining value is turned into a string by formatParam, which throws for any value
        // type it does not handle.
        val map2 = cleanedMap.mapValues {
            formatParam(it.key, it.value)
        }


        val params: MutableMap<String, String> = map2.toMutableMap()
        // Server-wide parameters are added after the report fields, so they overwrite any report
        // value with the same key; a missing value is sent as the text "null".
        for (key in YoServer.params.keys()) {
            params[key] = YoServer.params.get(key) ?: "null"
        }
        params["cid"] = YoServer.clientId

        // While internet access is locked, the work fails outright instead of retrying, so
        // WorkManager does not run it again.
        if (InternetAccessLock.isLocked) {
            Logger.i(TAG, "send: InternetAccessLock")
            myCompleter.set(ListenableWorker.Result.failure())
            return
        }

        val task = WeatherReportSender()
        task.setCallback {
            if (DebugFlags.isDebug) {
                Toast.makeText(applicationContext, "User weather send success=${it}", Toast.LENGTH_LONG).show()
            }
            // A false result asks WorkManager to retry, using the exponential backoff set in
            // start.
            val result = if (it) {
                ListenableWorker.Result.success()
            } else {
                ListenableWorker.Result.retry()
            }

            myCompleter.set(result)
        }
        sendTask = task.send(params)
    }

    private fun formatParam(key: String, value: Any?): String {
        // Key checks come before type checks, so lat, lon and utc_observed get their own
        // formatting. For example, utc_observed becomes the formatted time followed by "Z", while
        // an Int 5 under any other key becomes "5".
        return when {
            key == "lat" -> LocationManager.Companion.formatLatitudeOrNull(value as Double) ?: ""
            key == "lon" -> LocationManager.Companion.formatLongitudeOrNull(value as Double) ?: ""
            key == "utc_observed" -> "${TimeFormat.format(value as Long)}Z"
            value is Double -> LocationManager.formatEarthCoordinateOrNull(value) ?: ""
            value is Int -> value.toString()
            value is Float -> value.toString()
            value is String -> value
            else -> throw IllegalArgumentException("Unexpected parameter ${key}")
        }
    }

    companion object {
        const val TAG = "ReportWeatherWorker"

        fun cancel(context: Context) {
            Logger.i(TAG, "cancel")
            // Uses the same unique name as start, so it removes whichever report job is pending or
            // running.
            WorkManager.getInstance(context).cancelUniqueWork("SendWeatherWorker")
        }

        fun start(context: Context, data: WeatherWorkData) {
            Logger.i(TAG, "enqueue")
            val debugMode = DebugFlags
            val instance = WorkManager.getInstance(context)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val workData = data.toWorkData()
            // The job waits one second before running, requires a connected network, and on retry
            // backs off exponentially starting at five minutes.
            val work = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java).setInitialDelay(1, TimeUnit.SECONDS)
                .setInputData(workData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .setConstraints(constraints).build()

            if (Devices.workManagerEnabled) {
                // REPLACE under the shared unique name means a newer report cancels any pending
                // one; nothing is enqueued when WorkManager is disabled for the device.
                instance.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, work)
            }
        }
    }
}
