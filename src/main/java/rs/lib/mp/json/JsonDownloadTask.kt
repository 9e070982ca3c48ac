package rs.lib.mp.json

import app.http.HttpClientHolder
import app.http.NetworkMonitor
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadControllerRegistry
import java.io.IOException

/**
 * Downloads a URL over the shared OkHttp client and parses the body as JSON. Finishes on the thread
 * it was started on; a non-2xx answer ends with an HttpError, a failed connection or an unreadable
 * body with an RsError. With useCache false the server and caches are asked for a fresh answer.
 */
open class JsonDownloadTask @JvmOverloads constructor(val url: String, private val useCache: Boolean = true) : Task() {
    var json: JsonElement? = null
        private set

    val jsonObject: JsonObject?
        get() = json as? JsonObject

    private var call: Call? = null

    override fun doStart() {
        val controller = ThreadControllerRegistry.getCurrentController()
        val builder = Request.Builder().url(url)
        if (!useCache) builder.header("Cache-Control", "no-cache")
        val call = HttpClientHolder.client.newCall(builder.build())
        this.call = call
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                // as the app's other http tasks: a failure without a connection is "noConnection"
                finishOn(controller) { if (!isCancelled) errorFinish(RsError(if (NetworkMonitor.isConnected()) "error" else "noConnection", e, e.message)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                val text = try {
                    response.use { it.body?.string() }
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                }
                finishOn(controller) {
                    if (isCancelled) return@finishOn
                    if (code !in 200..299) {
                        errorFinish(HttpError(code, "HTTP $code", text))
                        return@finishOn
                    }
                    val parsed = try {
                        JsonUtil.parse(text)
                    } catch (e: Exception) {
                        null
                    }
                    if (parsed == null) {
                        errorFinish(RsError("error", "Not a json", text))
                        return@finishOn
                    }
                    json = parsed
                    onJsonReady(parsed)
                    if (isRunning) done()
                }
            }
        })
    }

    /** Called with the parsed answer before the task finishes. */
    protected open fun onJsonReady(json: JsonElement) {
    }

    override fun doCancel() {
        call?.cancel()
    }

    private fun finishOn(controller: rs.lib.mp.thread.GlThreadController?, block: () -> Unit) {
        if (controller == null) block() else controller.post(block)
    }
}
