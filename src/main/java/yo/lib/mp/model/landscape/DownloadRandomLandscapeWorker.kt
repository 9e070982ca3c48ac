package yo.lib.mp.model.landscape

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import rs.lib.android.system.FileDownloadWorker
import rs.lib.mp.file.UrlAndDir
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.common.App
import app.common.AppContext
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.state.Devices

/**
 * Downloads random landscape info
 */
class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Assigned on each startWork(); onStopped() checks isInitialized because stopping can come
     * before the task is created.
     */
    internal lateinit var compositeTask: DownloadRandomLandscapeManifestTask


    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture(resolver@{ completer ->
            Log2.info("random-landscape DownloadRandomLandscapeWorker.startWork()")


            compositeTask = DownloadRandomLandscapeManifestTask()

            compositeTask.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    if (!compositeTask.isSuccess) {
                        val error = compositeTask.error
                        val cancelled = compositeTask.isCancelled
                        Log2.info("random-landscape error=$error, cancelled=$cancelled")
                    }
                    // Cancellation is checked before the error so a cancelled task that also
                    // carries an error still ends as cancelled.
                    if (compositeTask.isCancelled) {
                        completer.setCancelled()
                    } else if (compositeTask.error != null) {
                        completer.set(Result.retry())
                    } else {
                        // Enqueue the file downloads before reporting success, so the worker is
                        // not marked finished until they are queued.
                        onManifestLoadDone()
                        completer.set(Result.success())
                    }
                }
            }

            // If start() throws, the crash is recorded and the future gets Result.a(), so the
            // caller is never left waiting.
            try {
                compositeTask.start()
            } catch (e: Exception) {
                CrashReporter.recordException(e)
                completer.set(Result.failure())
            }

            // This label is only for debugging the future; it does not affect the result.
            return@resolver "Random landscape download"
        })

    }

    internal fun onManifestLoadDone() {
        // Success leaves both the id and the download pairs set, and a null here fails fast.
        val landscapeId = checkNotNull(compositeTask.landscapeShortId)
        val thumbPair = checkNotNull(compositeTask.downloadPairs)

        val requests = mutableListOf<OneTimeWorkRequest>()
        for (pair in thumbPair) {
            requests += createFileDownloadRequest(pair)
        }
        val context = AppContext.context

        // When enqueueing is off, the requests are still built and logged but never scheduled.
        if (Devices.workManagerEnabled) {
            // All downloads start together as one chain; an empty list still goes through
            // beginWith.
            WorkManager.getInstance(context).beginWith(requests).enqueue()
        }

        Log2.info("enqueue landscape file downloads, landscapeId=${landscapeId}, requests.size=${requests.size}")
    }

    /**
     * If this work is cancelled, cancel our task as well
     */
    override fun onStopped() {
        // Cancelling is posted to the app thread, where the task runs, because onStopped may be
        // called from another thread.
        App.get().post {
            if (::compositeTask.isInitialized && compositeTask.isRunning) {
                compositeTask.cancel()
            }
        }
    }

    companion object {
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {
            val inputData = Data.Builder().build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val builder = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)

            return builder
        }
    }

    private fun createFileDownloadRequest(pair: UrlAndDir): OneTimeWorkRequest {
        val builder = FileDownloadWorker.createWorkRequest(pair.url, pair.dir.nativeFile)
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        if (DebugFlags.shortBackoff) {
            // The debug flag replaces the one-hour backoff with ten seconds, so retries can be
            // seen quickly.
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        return builder.build() as OneTimeWorkRequest
    }
}
