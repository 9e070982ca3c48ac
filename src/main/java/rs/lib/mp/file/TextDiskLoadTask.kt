package rs.lib.mp.file

import app.common.App
import app.common.AppContext
import app.common.Log2
import app.diagnostics.CrashReporter
import app.locale.Localizer
import java.io.File
import java.io.IOException
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent

/**
 * Reads text file from disk.
 */
open class TextDiskLoadTask (path: String): TextFileTask() {
    private var file: File? = null
    private lateinit var loadTask: LoadTask
    private var assetsPath: String? = null

    init {
        if ( path.startsWith("cache://") ) {
            val filename = path.removePrefix("cache://")
            val fileDir = AppContext.context.cacheDir
            file = File("$fileDir/$filename")
        } else if ( path.startsWith("assets://") ) {
            assetsPath = path.removePrefix("assets://")
        } else {
            file = File(path)
        }
    }
    override fun doStart() {
        val file = file
        // This missing-file check finishes without starting a background task; doRun checks again
        // as well.
        this.loadTask = if (file != null) {
            if (isNoFileOk && !file.exists()) {
                // file is missing signaled as success, no data
                done()
                return
            }
            LoadTask(file)
        } else
            LoadTask(assetsPath)
        this.loadTask.start()
    }

    /**
     * Runs on the background dispatcher thread, inside the inner task's doRun.
     */
    protected open fun onTextLoaded(text: String) {
        setText(text)
    }


    override fun doCancel() {
        loadTask.cancel()
    }

    override fun toString(): String {
        return "TextDiskLoadTask, assetsPath=$assetsPath"
    }

    private inner class LoadTask: CoroutineTask {

        constructor(file: File): super(App.backgroundDispatcher) {
            this@TextDiskLoadTask.file = file
        }
        constructor(assetsPath: String?): super(App.backgroundDispatcher) {
            this@TextDiskLoadTask.assetsPath = assetsPath
        }
        /**
         * This task finishes only through this forwarding, so done or errorFinish comes after
         * onTextLoaded has run.
         */
        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (this.isCancelled()) return
            if (this.error != null) {
                this@TextDiskLoadTask.errorFinish(error!!)
                return
            }

            this@TextDiskLoadTask.done()
        }

        override fun doRun() {
            var exception: Throwable? = null
            try {
                if ( assetsPath != null) {
                    Log2.info("TextDiskLoadTask", "run: ${assetsPath}")
                    val inputStream = AppContext.context.assets.open(assetsPath!!)
                    // The asset is read to its end; the bytes are decoded with the platform default
                    // charset.
                    val buffer = inputStream.readBytes()
                    onTextLoaded(String(buffer))
                    // A failing close is recorded with CrashReporter and turns the task into an
                    // error, even though the text was already delivered.
                    try {
                        inputStream.close()
                    } catch (e: IOException) {
                        CrashReporter.recordException(e)
                        exception = e
                    }

                } else {
                    val file = this@TextDiskLoadTask.file
                    if (file != null) {
                        Log2.info("TextDiskLoadTask", "run: ${file.absolutePath}")
                        // Inside this inner class, done and errorFinish belong to the inner task;
                        // its doFinish then forwards the outcome to the outer task.
                        if (!file.exists()) {
                            if (this@TextDiskLoadTask.isNoFileOk) {
                                // file is missing signaled as success, no data
                                done()
                            } else {
                                errorFinish(RsError("error", Localizer.get("Error"), null))
                            }

                            return
                        }

                        val s = FileText.readFileText(file)
                        // readFileText returning null gives an error without a message.
                        if (s == null) {
                            errorFinish(RsError("error", Localizer.get("Error")))
                            return
                        }
                        onTextLoaded(s)
                    }
                }
            } catch (e: IOException) {
                exception = e
                Log2.error("Failed loading json, path: $assetsPath, e...\n$e".trimIndent())
            }
            // IOExceptions from either branch, and a failed asset close, end here as one error
            // carrying the exception message.
            if (exception != null) {
                errorFinish(RsError("error", Localizer.get("Error"), exception.message))
            }
        }
    }
}
