/*
 * Sends the task's form parts as a multipart POST through OkHttp and reports upload progress,
 * results and errors back to the task. Both start and retry run load on the app thread. load logs
 * the attempt with the rate limiter, checks the internet access lock, builds the body and enqueues
 * the call. OkHttp callbacks run on another thread: they store headers and body bytes there, then
 * post done or errorFinish to the app thread. Cancelling aborts the stored call, and the IO
 * failure that follows is ignored.
 */
package app.http

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.locale.Localizer
import okhttp3.Call
import network.InternetAccessLock
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import java.io.IOException

class MultipartFormUploadTask(url: String) : MultipartFormTask(url) {
    /**
     * Read once at construction; if the holder's client was never assigned, constructing this task
     * throws.
     */
    private val httpClient = HttpClientHolder.client
    /**
     * The call in flight; it is replaced on each load, so cancel targets the latest attempt.
     */
    private var currentCall: Call? = null

    override fun doStart() {
        load(manual)
    }

    private fun load(manual: Boolean) {
        App.threadController.checkThread()
        // Passes the previous attempt's error and message along. This call throws if the URL has
        // been requested too often.
        DownloadRateLimiter.enqueue(url, error, message, manual)
        // While the lock is set, the task fails without sending anything.
        if (InternetAccessLock.isLocked) {
            val error2 = RsError("internetAccessLocked", "Update error")
            error2.internalDetails = "InternetAccessLocked"
            errorFinish(error2)
            return
        }
        // Building the body or setting the URL can throw IllegalArgumentException, for example on
        // a malformed content type or URL. It is reported with the URL and ends the task instead
        // of escaping.
        val request = try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Plain strings become text fields, and FormPart values become file fields carrying
            // their file name, media type and bytes.
            for ((key, part) in parts.entries) {
                when (part) {
                    is String -> builder.addFormDataPart(key, part)

                    is FormPart -> builder.addFormDataPart(key, part.fileName, RequestBody.create(
                        part.contentType.toMediaType(), part.data))
                    else -> throw IllegalStateException("Unexpected value type: $part")
                }
            }
            val requestBody0 = builder.build()

            // Progress goes to the task as a percentage out of 100, and onStart stamps startMs
            // with the current time.
            val listener = object : ProgressRequestBody.ProgressListener {
                override fun onProgress(percent: Int) {
                    Log2.debug("AndroidMultipartFormUploadTask", "uploading photo: $percent%")
                    progress(percent, 100)
                }

                override fun onStart() {
                    Log2.info("AndroidMultipartFormUploadTask", "photo upload started: ${requestBody0.contentLength()} bytes ")
                    startMs = App.now()
                }

                override fun onComplete() {
                    Log2.log("photo upload finished")
                    contentLength = App.now() - startMs
                }
            }

            val requestBody = ProgressRequestBody(requestBody0, listener)
            Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
        } catch (e: IllegalArgumentException) {
            CrashReporter.apply {
                setStringKey("url", url)
                recordException(e)
            }
            errorFinish(RsError(e, e.message))
            return
        }
        val call = this.httpClient.newCall(request)
        currentCall = call
        this.currentCall!!.enqueue(object : okhttp3.Callback {
            // Runs on an OkHttp thread, so the handling is posted back to the app thread.
            override fun onFailure(call: Call, e: IOException) {
                App.threadController.post {
                    handleIoError(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns.
                response.use {
                    // Non-2xx codes end the task with an HttpError that carries the status code
                    // and message, and the body is not read.
                    if (!response.isSuccessful) {
                        val error2 = HttpError(response.code, Localizer.get("Error"), response.message)
                        App.threadController.post { errorFinish(error2) }
                        return
                    }


                    // Copies every header into insertion order before done is posted.
                    responseHeaders = LinkedHashMap<String, String>().apply {
                        response.headers.forEach { (name, value) -> put(name, value) }
                    }
                    // A read failure mid-body is handled like a connection failure. A missing body
                    // leaves responseBytes null, and the task still finishes with done.
                    responseBytes = try {
                        response.body?.byteStream()?.readBytes()
                    } catch (e: IOException) {
                        App.threadController.post { handleIoError(e) }
                        return
                    }
                    contentType = response.header("Content-Type")
                    App.threadController.post {
                        done()
                    }
                }
            }
        })
    }


    /**
     * Each retry rebuilds the whole request from parts, so the same parts are sent again.
     */
    override fun doRetry(manual: Boolean) {
        Log2.log("AndroidMultipartFormUploadTask.doRetry(), url=$url")
        load(manual)
    }

    /**
     * Must run on the app thread. It does nothing if load never reached enqueue.
     */
    override fun doCancel() {
        App.threadController.checkThread()
        currentCall?.cancel()
    }

    /**
     * Ignored once cancelled. Otherwise the error code depends on whether a network is present
     * right now: noConnection or loadError.
     */
    private fun handleIoError(e: IOException) {
        if (isCancelled) return
        if (!NetworkMonitor.isConnected()) errorFinish(RsError("noConnection", Localizer.get("No connection"), e.message))
        else errorFinish(RsError("loadError", Localizer.get("Update error"), e.message))
    }
}
