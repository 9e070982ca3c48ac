package rs.lib.mp.json

import java.io.IOException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.file.TextDiskLoadTask
import rs.lib.mp.task.TaskEvent

/**
 * Reads a JSON object (or array) from a file; onWorkerJsonLoadFinish is dispatched on the reading
 * thread once an object is parsed. A missing file with isNoFileOk set leaves mpJson empty. An
 * http(s) path is downloaded instead (a server's answer, such as the TV location search's array).
 */
open class JsonLoadTask(path: String) : TextDiskLoadTask(path) {
    val onWorkerJsonLoadFinish = Signal<JsonObject>()

    var mpJson: JsonObject = JsonObject(emptyMap())
        private set

    /** The answer when it is an array, else empty. */
    var jsonArray: JsonArray = JsonArray(emptyList())
        private set

    private val url: String? = path.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    private var download: JsonDownloadTask? = null

    override fun onTextLoaded(text: String) {
        super.onTextLoaded(text)
        val json = try {
            JsonUtil.parse(text)
        } catch (e: Exception) {
            null
        }
        if (json is JsonArray) {
            jsonArray = json
            return
        }
        if (json !is JsonObject) throw IOException("Not a json object")
        mpJson = json
        onWorkerJsonLoadFinish.dispatch(json)
    }

    override fun doStart() {
        val url = url ?: return super.doStart()
        val task = JsonDownloadTask(url)
        download = task
        task.onFinishSignal.addLambda { _: TaskEvent? ->
            if (download === task) {
                download = null
                onDownloaded(task)
            }
        }
        task.start()
    }

    private fun onDownloaded(task: JsonDownloadTask) {
        if (task.isCancelled) return
        val error = task.error
        if (error != null) {
            errorFinish(error)
            return
        }
        when (val json: JsonElement? = task.json) {
            is JsonArray -> jsonArray = json
            is JsonObject -> mpJson = json
            else -> {}
        }
        done()
    }

    override fun doCancel() {
        if (url == null) {
            super.doCancel()
            return
        }
        download?.cancel()
        download = null
    }
}
