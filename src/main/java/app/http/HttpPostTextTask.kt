/*
 * Posts text as the request body through OkHttp, stores the response body string in response and
 * then finishes the task. load builds the request from headers, requestContentType and text,
 * enqueues it, and posts every outcome back to App.threadController. Each load and each cancel
 * bumps loadGeneration. A posted callback acts only if the value it captured still matches, so
 * results of an abandoned attempt are dropped. An interceptor wraps the response body so that
 * reading it reports progress.
 */
package app.http

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.locale.Localizer
import okhttp3.Call
import network.InternetAccessLock
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import java.io.IOException

class HttpPostTextTask(url: String, text: String) : JsonPostTask(url, text) {

    private var call: Call? = null

    /**
     * For example, a load captures 1 and a retry raises the counter to 2; a late failure from the
     * first call then compares 1 with 2 and is ignored.
     */
    private var loadGeneration = 0

    private val client: OkHttpClient

    init {
        // createClient returns a builder here, so each task builds its own client carrying the
        // progress interceptor.
        client = OkHttpUtil.createClient().apply {
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val originalResponse = chain.proceed(chain.request())
                    val originalBody = checkNotNull(originalResponse.body)
                    val progressBody = PostProgressResponseBody(this@HttpPostTextTask, originalBody)
                    return originalResponse.newBuilder().body(progressBody).build()
                }
            })
        }.build()
    }

    private fun load(manual: Boolean) {
        // Makes callbacks still queued from an earlier attempt stale before a retry starts.
        val generation = ++loadGeneration
        // Called before the lock check, so a locked attempt still reaches the rate limiter.
        DownloadRateLimiter.enqueue(url, error, message, manual)
        if (InternetAccessLock.isLocked) {
            RsError("internetAccessLocked", "Update error").let { e ->
                e.internalDetails = "InternetAccessLocked"
                errorFinish(e)
            }
            return
        }

        // An unparseable requestContentType gives a null media type, which leaves the body without
        // a Content-Type.
        val requestBody = text.toRequestBody(requestContentType.toMediaTypeOrNull())
        // Invalid URLs or invalid header names or values throw IllegalArgumentException; the URL
        // is recorded with the crash report and the task ends in error with no call made.
        val request = try {
            val requestBuilder = Request.Builder().url(url)
            for (entry in headers.entries) {
                requestBuilder.addHeader(entry.key, entry.value)
            }
            requestBuilder.post(requestBody)
            requestBuilder.build()
        } catch (e: IllegalArgumentException) {
            CrashReporter.setStringKey("url", url)
            CrashReporter.recordException(e)
            errorFinish(RsError(e, e.message))
            return
        }

        call = client.newCall(request)
        call!!.enqueue(object : okhttp3.Callback {

            override fun onFailure(call: Call, e: IOException) {
                App.threadController.post {
                    if (generation == loadGeneration) handleFailure(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use, since the response is closed when the block ends.
                response.use {
                    // Codes outside 200 to 299 end the task with an HttpError carrying the code
                    // and the status message.
                    if (!response.isSuccessful) {
                        val e = HttpError(response.code, Localizer.localize("Update error"), response.message)
                        App.threadController.post {
                            if (generation == loadGeneration) errorFinish(e)
                        }
                        return
                    }

                    // A missing body gives null, which is stored in response as is.
                    val xmlStr = try {
                        response.body?.string()
                    } catch (e: IOException) {
                        App.threadController.post {
                            if (generation == loadGeneration) handleFailure(e)
                        }
                        return
                    }
                    App.threadController.post {
                        if (generation == loadGeneration) handleResponseText(xmlStr)
                    }
                }
            }
        })
    }

    /**
     * Ignored after cancel; otherwise the error id depends on whether NetworkMonitor reports a
     * connection.
     */
    private fun handleFailure(e: IOException) {
        if (this@HttpPostTextTask.isCancelled) return
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", Localizer.localize("No connection"), e.message))
        } else {
            errorFinish(RsError("loadError", Localizer.localize("Update error"), e.message))
        }
    }

    /**
     * Stores the text before done, so whatever runs on completion can already read response.
     */
    private fun handleResponseText(text: String?) {
        if (this.isCancelled) return
        response = text
        done()
    }

    override fun doCancel() {
        // Also makes posted callbacks stale, so nothing finishes the task after a cancel.
        loadGeneration++
        this.call?.cancel()
    }

    override fun doRetry(manual: Boolean) {
        Log2.d("AndroidPostTextTask.doRetry(), url=" + url)
        load(manual)
    }

    override fun doStart() {
        load(this.manual)
    }

    // Wraps the response body so that reading it reports download progress to the host task.
    private class PostProgressResponseBody(
        private val host: HttpPostTextTask,
        private val responseBody: ResponseBody) : ResponseBody() {

        /**
         * Created once on the first source() call, so repeated calls share one buffered stream and
         * one byte count.
         */
        private val lazySource: BufferedSource by lazy {
            createProgressSource(responseBody.source()).buffer()
        }

        override fun source(): BufferedSource = lazySource

        override fun contentLength(): Long {
            return this.responseBody.contentLength()
        }

        override fun contentType(): MediaType? {
            return this.responseBody.contentType()
        }

        private fun createProgressSource(source: Source): Source {
            return PostProgressSource(source)
        }

        private inner class PostProgressSource(source: Source) : ForwardingSource(source) {

            private var bytesRead = 0

            /**
             * Reports after every read, including the final one that returns -1; a 500-byte body
             * read as 300 and 200 reports 300 and 500, then 500 again. An unknown length arrives
             * as -1.
             */
            override fun read(sink: Buffer, byteCount: Long): Long {
                val result = super.read(sink, byteCount)
                if (result != -1L) {
                    bytesRead += result.toInt()
                }

                val contentLength = responseBody.contentLength().toInt()
                host.progress(bytesRead, contentLength)

                return result
            }
        }
    }
}
