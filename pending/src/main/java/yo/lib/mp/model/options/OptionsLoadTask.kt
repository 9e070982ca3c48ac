package yo.lib.mp.model.options

import app.diagnostics.CrashReporter
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FilePath
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.TaskEvent
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

/**
 * Loads the options json through a single JsonLoadTask child, then marks options loaded and opens
 * them for edits once that child ends, whether it succeeded or failed.
 */
open class OptionsLoadTask(val options: Options) : ParallelTask() {
    lateinit var jsonLoadTask: JsonLoadTask

    override fun doInit() {
        var path = options.path
        if (Options.LOAD_TEST_FILE) {
            path = "test_options.js"
        }
        else {
            val optionsPath = options.path
            val file: FilePath = FilePath(optionsPath)
            // When the main file is absent but a ".oldFile" copy exists, that copy is read
            // instead; otherwise the missing main path is kept and noFileOk lets it load as empty.
            if (!file.exists()) {
                val oldFile: FilePath = FilePath(optionsPath + ".oldFile")
                path = (if (oldFile.exists()) oldFile else file).path
            }
        }

        val t = JsonLoadTask(path)
        t.isNoFileOk = true
        t.onWorkerJsonLoadFinish.add(workerJsonLoadFinish)
        jsonLoadTask = t
        add(jsonLoadTask)
    }

    private val workerJsonLoadFinish = object: EventListener<JsonObject> {
        override fun onEvent(event: JsonObject?) {
            // Runs on the worker that parsed the json, so everything read here happens before
            // doFinish unlocks modifications and main thread protection.
            YoModel.options.readJson(event)
            doAfterOptionsRead()
        }
    }

    protected open fun doAfterOptionsRead() {
        // override to add any work after options are read
    }

    override fun doFinish(e: TaskEvent) {
        // Done even on failure, so the app still runs on defaults rather than blocking on a
        // missing or broken file.
        options.isLoaded = true
        options.apply()
        options.enableModifications()
        options.enableMainThreadProtection()
        if (!this.isSuccess) {
            CrashReporter.setStringKey("error", "${error}")
            CrashReporter.recordException(IllegalStateException("Options read, error"))
        }
    }

    /**
     * Only valid after doInit; reading it earlier throws because jsonLoadTask is lateinit.
     */
    val json: JsonObject get() = jsonLoadTask.mpJson
}
