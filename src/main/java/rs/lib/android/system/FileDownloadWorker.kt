/*
 * Runs a file download as a WorkManager job. createWorkRequest packs the URL and the directory
 * path into input data and requires a connected network. startWork wraps startDownload in a
 * CallbackToFutureAdapter future; startDownload reads the input back, stores a new
 * FileDownloadClientTask in downloadTask and starts it. DownloadFinishListener then completes that
 * future as cancelled, failure or success from the task's final state. onStopped posts a cancel to
 * the main handler, and the cancel only acts once downloadTask has been assigned and is still
 * running.
 */
package rs.lib.android.system

import android.content.Context

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters

import com.google.common.util.concurrent.ListenableFuture

import java.io.File
import java.util.concurrent.TimeUnit

import app.common.AppContext
import app.common.Log2

import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FilePath
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

class FileDownloadWorker(
    context: Context,
    params: WorkerParameters
) : ListenableWorker(context, params) {
    companion object {
        /**
         * Returns a builder rather than a built request, so callers can add settings before
         * calling build().
         */
        fun createWorkRequest(url: String, dir: File): OneTimeWorkRequest.Builder {
            val data: Data = Data.Builder()
                .putString("url", url)
                .putString("dirPath", dir.absolutePath)
                .build()
            val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            return OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        }

        private fun cancelDownload(worker: FileDownloadWorker) {
            // The isInitialized check covers a stop that arrives before startDownload has assigned
            // the task.
            if (worker::downloadTask.isInitialized && worker.downloadTask.isRunning) worker.downloadTask.cancel()
        }

        // Starts the download and completes the future when the task finishes.
        private fun startDownload(worker: FileDownloadWorker, completer: CallbackToFutureAdapter.Completer<Result>): Any {
            val inputData = worker.getInputData()
            // A missing key throws inside the getFuture block, and CallbackToFutureAdapter
            // completes the future with that exception.
            val url = inputData.getString("url") ?: throw IllegalArgumentException("URL is null")
            Log2.info("FileDownloadWorker.startWork(), future, url=$url")
            val dirPath = inputData.getString("dirPath") ?: throw IllegalArgumentException("DIR_PATH is null")
            val dir = FilePath(dirPath)
            val downloadTask = FileDownloadClientTask(url, dir)
            worker.downloadTask = downloadTask
            downloadTask.onFinishCallback = DownloadFinishListener(worker, completer)
            downloadTask.start()
            // The returned string only labels the future in its toString output.
            return "File download"
        }
    }

    private lateinit var downloadTask: FileDownloadClientTask

    class DownloadFinishListener(
        private val worker: FileDownloadWorker,
        private val completer: CallbackToFutureAdapter.Completer<Result>
    ) : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val downloadTask = worker.downloadTask
            // Cancellation is checked first, so a task that is both cancelled and has an error
            // completes as cancelled.
            if (downloadTask.isCancelled) {
                completer.setCancelled()
                return
            }
            if (downloadTask.error != null) {
                completer.set(Result.failure())
                return
            }
            completer.set(Result.success())
        }
    }

    override fun onStopped() {
        Log2.info("FileDownloadWorker.onStopped(), future, url=" + getInputData().getString("url"))
        val thisWorker = this
        // The cancel runs later on the main thread, not on the thread that called onStopped.
        AppContext.mainHandler.post {
            cancelDownload(thisWorker)
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        Log2.info("FileDownloadWorker.startWork(), url=" + getInputData().getString("url"))
        val thisWorker = this
        val future: ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
            startDownload(thisWorker, completer)
        }
        return future
    }
}
