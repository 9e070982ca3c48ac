/*
 * Downloads location info for an already resolved location id as a WorkManager job. startWork
 * stores the completer and waits for the host model to load. onHostReady then builds the request
 * and starts one LocationInfoDownloadTask, kept in currentTask so onStopped can cancel it. The
 * task's finish listener hands off to onTaskFinished, which waits for the model again before
 * setting the Result. scheduleDownload keys the unique work by resolvedId with KEEP, so a second
 * request for the same id is dropped while the first is still pending.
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
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.common.App
import app.common.Task2
import app.host.YoHost
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.Task
import app.log.Logger
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import app.state.Devices

class DownloadLocationInfoWorker(
    appContext: Context,
    private val params: WorkerParameters,
) : ListenableWorker(appContext, params) {

    /**
     * Set in startWork before the task exists, and resolved only in onTaskFinished.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    var currentTask: Task? = null


    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            Logger.info("DownloadGeoLocationInfoWorker.startWork()")
            this@DownloadLocationInfoWorker.completer = completer
            YoHost.instance.loadModel(Task2 {
                onHostReady()
            })
        }
    }

    fun onHostReady() {
        val data = params.inputData
        // Both keys are required; if either is missing, an exception is thrown before any task is
        // created.
        val resolvedId = data.getString("resolvedId") ?: throw IllegalStateException("Required value was null.")
        val clientItem = data.getString("clientItem") ?: throw IllegalStateException("clientItem missing")
        val serverRequest = ServerLocationInfoRequest(resolvedId)
        serverRequest.isBackground = YoHost.instance.applicationBackgroundMonitor.isBackground
        // The stored tag gets a suffix, for example "search" becomes "search_w".
        serverRequest.clientItem = clientItem + "_w"
        val task = LocationInfoDownloadTask(serverRequest)
        currentTask = task
        task.name = task.name + ", from " + "DownloadLocationInfoWorker"
        task.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(e: TaskEvent) {
                val request = task.request
                Logger.info("DownloadLocationInfoWorker.onFinish(), request=$request")
                val error = task.error
                if (error != null) Logger.info("error=$error")
                // Removes the listener so it fires only once.
                task.onFinishSignal.remove(this)
                // A cancelled task stops here; only completed or failed runs reach onTaskFinished.
                if (task.isCancelled) return
                onTaskFinished(task)
            }
        })
        Logger.info("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=" + task.request)
        task.start()
    }

    override fun onStopped() {
        Logger.info("DownloadLocationInfoWorker.onStopped()")
        // Cancellation runs on the main thread via post, and only if the task is still running at
        // that point.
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
        Logger.info("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // Cancellation takes precedence over error; an error yields failure rather than retry, and
        // otherwise the run succeeds.
        YoHost.instance.loadModel {
            Logger.info("DownloadLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) {
                completer.setCancelled()
            } else if (task.error != null) {
                completer.set(Result.failure())
            } else {
                Logger.info("DownloadLocationInfoWorker, finish, success")
                completer.set(Result.success())
            }
        }
    }

    companion object {
        /**
         * Requires a connected network and sets exponential backoff from 5000 ms. Nothing is
         * enqueued when workManagerEnabled is false.
         */
        @JvmStatic
        fun scheduleDownload(resolvedId: String, clientItem: String) {
            Logger.info("download(), resolvedId=${resolvedId}")
            val workManager = WorkManager.getInstance(YoHost.instance.context)
            val inputData = Data.Builder()
                .putString("resolvedId", resolvedId)
                .putString("clientItem", clientItem)
                .build()

            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            if (Devices.workManagerEnabled) {
                // The unique name is resolvedId itself, so different ids can run side by side,
                // while KEEP ignores a repeat for an id that is still pending.
                workManager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, request)
            }
        }
    }
}
