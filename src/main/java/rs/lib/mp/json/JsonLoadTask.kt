package rs.lib.mp.json

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.file.TextDiskLoadTask

/**
 * Reads a JSON object from a file; onWorkerJsonLoadFinish is dispatched on the reading thread once
 * the text is parsed. A missing file with isNoFileOk set leaves mpJson empty.
 */
open class JsonLoadTask(path: String) : TextDiskLoadTask(path) {
    val onWorkerJsonLoadFinish = Signal<JsonObject>()

    var mpJson: JsonObject = JsonObject(emptyMap())
        private set

    override fun onTextLoaded(text: String) {
        super.onTextLoaded(text)
        val json = try {
            JsonUtil.parse(text) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: throw IOException("Not a json object")
        mpJson = json
        onWorkerJsonLoadFinish.dispatch(json)
    }
}
