package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.TextFileSaveTask
import rs.lib.mp.task.Task

/**
 * Writes a JSON object as text to path, through TextFileSaveTask (a failed write leaves the
 * previous file in place).
 */
open class JsonWriteTask(val path: String, val json: JsonObject) : Task() {
    private var saveTask: TextFileSaveTask? = null

    override fun doStart() {
        val task = TextFileSaveTask(path, JsonUtil.stringify(json))
        saveTask = task
        task.onFinishSignal.add { _ ->
            if (!isCancelled) {
                val error = task.error
                if (error != null) errorFinish(error) else done()
            }
        }
        task.start()
    }

    override fun doCancel() {
        saveTask?.cancel()
    }
}
