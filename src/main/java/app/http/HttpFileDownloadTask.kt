/*
 * Downloads a URL into a file inside a destination directory, streaming the body into a
 * ".download" temp file and renaming it to the final name on success. doStart or doRetry creates a
 * main-thread coroutine scope, then startDownload launches downloadFile in it with
 * DownloadErrorHandler attached. File preparation and the network read run on the IO dispatcher,
 * while each progress report switches back to Main. Any exception thrown in the coroutine reaches
 * the handler, which finishes the task with an error; doFinish and doRetry cancel the scope so a
 * retry starts from a fresh scope and job.
 */
package app.http

import android.net.Uri
import app.locale.Localizer
import app.diagnostics.Analytics2
import app.common.DebugFlags
import app.common.Log2
import network.InternetAccessLock
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.HashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import rs.lib.mp.RsError
import rs.lib.mp.file.FilePath
import rs.lib.mp.task.TaskEvent
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.sink

class HttpFileDownloadTask(url: String, destinationPath: String) : DownloadTask(url, destinationPath) {
    private var request: Request? = null
    private var scope: CoroutineScope? = null
    private var downloadJob: Job? = null

    /**
     * Treats destinationPath as a directory and names the file after the URL's last path segment,
     * so ".../maps/a.zip" yields a.zip and a.zip.download; a URL with no path segment makes
     * checkNotNull throw, which reaches the error handler.
     */
    private class PrepareDownloadFile(
        private val file: File,
        private val task: HttpFileDownloadTask
    ) {
        fun run(): Pair<File, File> {
            file.mkdirs()
            val uri = Uri.parse(task.url)
            val fileName = checkNotNull(uri.lastPathSegment)
            val destinationFile = File(file, fileName)
            val tempFile = File(file, destinationFile.name + ".download")
            // A leftover temp file from an earlier attempt is deleted so the new body is not mixed
            // with old bytes.
            if (tempFile.exists()) {
                tempFile.delete()
            }
            return destinationFile to tempFile
        }
    }

    private class ReportDownloadProgress(
        private val progress: Int,
        private val task: HttpFileDownloadTask
    ) {
        /**
         * Always called on the Main dispatcher by StreamDownloadBody, so task.progress runs on the
         * main thread.
         */
        fun run() {
            if (DebugFlags.downloads) {
                Log2.i("HttpDownload", "downloadProgress: $progress of 100 for ${task.url}")
            }
            task.progress(progress, 100)
        }
    }

    private class StreamDownloadBody(
        private val task: HttpFileDownloadTask,
        private val req: Request,
        private val temp: File
    ) {
        suspend fun run() {
            Log2.i("HttpDownload", "performing request ${task.url}")
            val resp = HttpClientHolder.client.newCall(req).execute()
            Log2.i("HttpDownload", "performing response=$resp ${task.url}")
            // A non-2xx code becomes an IOException, which DownloadErrorHandler turns into a
            // "loadError" or "noConnection" finish.
            if (!resp.isSuccessful) {
                throw IOException("Error response code ${resp.code}")
            }
            // With no body the method returns without writing, and downloadFile still goes on to
            // the rename step.
            val body = resp.body ?: return
            val total = body.contentLength()
            val source = body.source()
            val sink = temp.sink().buffer()
            val buffer = sink.buffer

            val chunk = 8 * 1024L
            var downloaded = 0L
            while (true) {
                // Each read appends up to 8 KiB to the sink's own buffer; emitCompleteSegments
                // writes only full segments to disk, and the final flush writes the rest.
                val read = source.read(buffer, chunk)
                if (read == -1L) break
                sink.emitCompleteSegments()
                downloaded += read
                // Worked example: 40960 bytes read of a total of 81920 gives 50; the value is
                // capped at 100 before it is reported.
                val progress = ((downloaded * 100 / total)).toInt()
                withContext(Dispatchers.Main) {
                    ReportDownloadProgress(progress.coerceAtMost(100), task).run()
                }
            }
            sink.flush()
            sink.close()
            source.close()
        }
    }

    private class DownloadErrorHandler(
        private val task: HttpFileDownloadTask
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val uri = task.url
            Log2.i("HttpDownload", "onDownloadError(), error=$exception, uri=$uri")
            var msg = Localizer.translate("Network error")
            // The message and id depend on the connection state when the error is handled, not on
            // the exception type.
            val id = if (!NetworkMonitor.isConnected()) {
                msg = Localizer.translate("No connection")
                "noConnection"
            } else {
                "loadError"
            }
            val err = RsError(id, task.error, msg)
            err.internalDetails = "url=${task.url}"
            task.errorFinish(err)
        }
    }

    private suspend fun downloadFile(manual: Boolean) {
        val file = File(destinationPath)
        val (destinationFile, temp) = withContext(Dispatchers.IO) {
            PrepareDownloadFile(file, this@HttpFileDownloadTask).run()
        }
        val map = HashMap<String, String>()
        map["name"] = destinationFile.name
        Analytics2.logEvent("download_file", map)
        Log2.i("HttpDownload", "download_file, path=${destinationFile.path}")
        DownloadRateLimiter.enqueue(url, constructionStack, name, manual)
        val reqBuilder = Request.Builder().url(url).addHeader("Cache-Control", "no-cache")
        // The "manual" header is sent only for downloads the caller marked manual.
        if (manual) {
            reqBuilder.addHeader("manual", "true")
        }
        val req = reqBuilder.build()
        this@HttpFileDownloadTask.request = req
        withContext(Dispatchers.IO) {
            StreamDownloadBody(this@HttpFileDownloadTask, req, temp).run()
        }
        Log2.i("HttpDownload", "onDownloadComplete(), uri=$url")
        // A task cancelled during the transfer returns here, leaving the temp file unrenamed and
        // the task unfinished by this method.
        if (isCancelled()) return
        val success = temp.renameTo(destinationFile)
        // resultFile is set before the rename result is checked, so it points at the destination
        // path even when the rename fails.
        resultFile = FilePath(destinationFile.absolutePath)
        if (success) {
            onDownloadFinished()
        } else {
            Log2.i("HttpDownload", "downloadFile: ERROR renaming " + temp.absolutePath + " to " + destinationFile.absolutePath)
            errorFinish(RsError("error", Localizer.translate("Error"), "Error saving download file"))
        }
    }

    private fun onDownloadFinished() {
        val file = resultFile
            ?: throw IllegalStateException("Required value was null.")
        Log2.i("HttpDownload", "Download success, file path=" + file.path + ", exists=" + file.exists())
        done()
    }

    private fun cancelScope() {
        // Does nothing if there is no scope; otherwise cancels any running download and clears
        // both fields.
        val s = scope
        if (s != null) {
            s.cancel()
            this.downloadJob = null
            this.scope = null
        }
    }

    override fun doStart() {
        this.scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    override fun doRetry(manual: Boolean) {
        // The previous error is cleared and the old scope cancelled before a new scope is created,
        // so only one download coroutine is active.
        error = null
        cancelScope()
        this.scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    override fun doFinish(e: TaskEvent) {
        cancelScope()
    }

    private fun startDownload(manual: Boolean) {
        // When internet access is locked, the task fails immediately and no coroutine is launched.
        if (InternetAccessLock.isLocked) {
            val error = RsError("internetAccessLocked", Localizer.translate("Update error"))
            error.internalDetails = "InternetLock activated"
            errorFinish(error)
            return
        }
        val handler = DownloadErrorHandler(this)
        val s = scope
        this.downloadJob = s?.launch(handler) {
            this@HttpFileDownloadTask.downloadFile(manual)
        }
    }

    companion object

}
