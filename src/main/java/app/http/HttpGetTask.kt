/*
 * Runs an asynchronous GET through OkHttp and leaves body handling to subclasses through
 * processResponse. doStart and doRetry both go through load, which checks the internet lock,
 * builds the request from headers and enqueues it. Outcomes are posted back to
 * App.threadController, while processResponse itself runs on OkHttp's callback thread. Response
 * headers and content type are set before processResponse, so subclasses can read them there. An
 * interceptor swaps each body for a wrapper that reports bytes read to progress as the subclass
 * consumes it.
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
import okhttp3.OkHttpClient
import okhttp3.Request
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

abstract class HttpGetTask(url: String) : ByteArrayTask(url) {

    private var call: Call? = null
    /**
     * Derived from the shared HttpClientHolder client, so the progress interceptor applies only to
     * this task's calls.
     */
    private val client: OkHttpClient

    init {
        client = HttpClientHolder.client.newBuilder().apply {
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val originalResponse = chain.proceed(chain.request())
                    val originalBody = checkNotNull(originalResponse.body)
                    val progressBody = ProgressResponseBody(this@HttpGetTask, originalBody)
                    return originalResponse.newBuilder().body(progressBody).build()
                }
            })
        }.build()
    }

    protected abstract fun processResponse(response: Response)

    private fun load(manual: Boolean) {
        App.threadController.cancel()
        // Called before the lock check, so a locked attempt still passes through the rate limiter.
        DownloadRateLimiter.enqueue(url, error, message, manual)
        if (InternetAccessLock.isLocked) {
            RsError("internetAccessLocked", "Update error").let { e ->
                e.internalDetails = "InternetAccessLocked"
                errorFinish(e)
            }
            return
        }

        // A malformed URL or an invalid header name or value makes the builder throw
        // IllegalArgumentException; the URL is then attached to the crash report and the task ends
        // in error without making a call.
        val request = try {
            val requestBuilder = Request.Builder().url(url)
            for (entry in headers.entries) {
                requestBuilder.addHeader(entry.key, entry.value)
            }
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
                    handleFailure(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response when the block ends, early returns included, so
                // processResponse must read the body before it returns.
                response.use {
                    // isSuccessful covers codes 200 to 299; a 404, for example, becomes
                    // HttpError(404, ...).
                    if (!response.isSuccessful) {
                        val e = HttpError(response.code, Localizer.localize("Update error"), response.message)
                        App.threadController.post {
                            errorFinish(e)
                        }
                        return
                    }

                    // Repeated header names keep only their last value; two Set-Cookie lines leave
                    // only the second.
                    val map = LinkedHashMap<String, String>()
                    for (p in response.headers) {
                        map[p.first] = p.second
                    }
                    responseHeaders = map

                    val contentType = response.header("Content-Type")
                    this@HttpGetTask.contentType = contentType

                    // Only IOException is turned into a task failure here.
                    try {
                        processResponse(response)
                    } catch (e: IOException) {
                        App.threadController.post {
                            handleFailure(e)
                        }
                        return
                    }

                    App.threadController.post {
                        if (!this@HttpGetTask.isCancelled) {
                            done()
                        }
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
        if (this.isCancelled) return
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", Localizer.localize("No connection"), e.message))
        } else {
            errorFinish(RsError("loadError", Localizer.localize("Update error"), e.message))
        }

    }

    override fun doCancel() {
        App.threadController.cancel()
        this.call?.cancel()
    }

    override fun doRetry(manual: Boolean) {
        Log2.d("AndroidHttpGetDataTask.doRetry(), url=" + url)
        load(manual)
    }

    override fun doStart() {
        load(this.manual)
    }

    // Wraps the response body so that reading it reports download progress to the host task.
    private class ProgressResponseBody(private val host: HttpGetTask, private val responseBody: ResponseBody) : ResponseBody() {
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
            return ProgressSource(source)
        }

        private inner class ProgressSource(source: Source) : ForwardingSource(source) {

            private var bytesRead = 0

            /**
             * Reports after every read, including the final one that returns -1; a 1000-byte body
             * read as 400, 400 and 200 reports 400, 800 and 1000, then 1000 again. contentLength
             * is -1 when the length is unknown.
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
