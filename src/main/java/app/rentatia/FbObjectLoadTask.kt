/*
 * Loads a serialized display object off the calling thread. doStart runs a ReadTask on the
 * background dispatcher. The ReadTask opens the stream named by the locator, reads it whole and
 * hands the bytes to the factory registered under mpBuilderId. FinishListener then copies the read
 * task's object and data onto this task and finishes it, or forwards the read task's error.
 * Cancelling cancels the read task while it runs.
 */
package app.rentatia

import com.google.flatbuffers.Table
import app.common.App
import app.common.AppContext
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.Dispatcher
import app.dragonbones.core.FbDisplayObject
import app.landscape.buildings.FbDobTreeTask
import app.landscape.buildings.FbRegistry
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import app.state.LegacyBase
import app.state.UrlPath
import resource.ResourceIdLocator
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import text.StringUtils

/**
 * resourceLocator must be a UrlPath or a ResourceIdLocator; any other kind makes the read end with
 * an error.
 */
class FbObjectLoadTask(private val resourceLocator: LegacyBase, private val mpBuilderId: String) : FbDobTreeTask() {

    companion object

    interface Parser<T : Table>

    /**
     * Assigned in doStart and null before it, so doCancel does nothing until a read task exists.
     */
    private var runningTask: CoroutineTask? = null


    init {
        setName("FbObjectLoadTask, mpResourceId=" +  mpBuilderId)
    }

    override fun doCancel() {
        val task = this.runningTask
        if (task != null && task.isRunning) {
            task.cancel()
        }
    }

    /**
     * The listener is attached before start, so it is in place however quickly the read task
     * finishes.
     */
    override fun doStart() {
        val readTask = ReadTask(App.backgroundDispatcher)
        this.runningTask = readTask
        readTask.onFinishCallback = FinishListener(readTask, this)
        readTask.start()
    }

    inner class ReadTask(taskExecutor: Dispatcher) : CoroutineTask(taskExecutor) {
        /**
         * Both fields are written only by doRun and read by FinishListener after the read task has
         * finished.
         */
        var mpObject: FbDisplayObject? = null
            private set

        var data: Any? = null
            private set

        override fun doRun() {
            var input: InputStream? = null
            try {
                val locator = resourceLocator
                input = when (locator) {
                    is UrlPath -> {
                        val assets = AppContext.context.assets
                        var absolutePath = locator.path
                        val isAbsolutePath =
                            StringUtils.contains(absolutePath, "://") || StringUtils.startsWith(absolutePath, "/")
                        // Relative paths and assets:// URLs are read from the assets, other paths from the file system.
                        if (isAbsolutePath && StringUtils.startsWith(absolutePath, "assets://")) {
                            absolutePath = absolutePath.substring("assets://".length)
                            assets.open(absolutePath)
                        } else if (!isAbsolutePath) {
                            assets.open(absolutePath)
                        } else {
                            // Only file-system paths are recorded under the crash key "path", set
                            // before the file is opened.
                            CrashReporter.setStringKey("path", absolutePath)
                            java.io.FileInputStream(java.io.File(absolutePath))
                        }
                    }
                    is ResourceIdLocator -> {
                        val resourceId = locator.resourceId
                        setName("FbObjectLoadTask, resourceId=$resourceId")
                        locator.context.resources.openRawResource(resourceId)
                    }
                    else -> throw IllegalStateException("Unexpected input, resourceLocator=$locator")
                }
                // Reads the stream to its end so the buffer holds the whole payload.
                val buffer = input.readBytes()
                val bb: ByteBuffer = ByteBuffer.wrap(buffer)
                // checkNotNull throws when no factory is registered for mpBuilderId, and a result
                // that is not an FbDisplayObject fails the cast. Both land in the catch below and
                // become an RsError.
                val mpObject = checkNotNull(FbRegistry.factories[mpBuilderId]).create(bb) as FbDisplayObject
                data = mpObject.data
                this.mpObject = mpObject
            } catch (e: Exception) {
                // The exception goes to the crash reporter only when DebugFlags.debug is set, but
                // its stack trace is always logged.
                if (DebugFlags.debug) {
                    CrashReporter.recordException(e)
                }
                Log2.logError(Log2.stackTraceOf(e))
                val error = RsError("error", "FBObject load error")
                error.internalDetails = e.message
                // A failure is reported through errorFinish with the exception message as internal
                // details, rather than thrown out of doRun.
                errorFinish(error)
            } finally {
                // The stream is closed on every path, and an IOException from close is ignored so
                // it cannot replace the outcome.
                if (input != null) {
                    try {
                        input.close()
                    } catch (e2: IOException) {
                    }
                }
            }
        }
    }

    internal class FinishListener(private val task: ReadTask, private val owner: FbObjectLoadTask) :
        Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled read returns without touching the owner.
            if (this.task.isCancelled) {
                return
            }
            val error = this.task.error
            if (error != null) {
                this.owner.errorFinish(error)
                return
            }
            // On success, the object and its data are set on the owner before done(), so they are
            // in place when it finishes.
            this.owner.setMpObject(this.task.mpObject)
            this.owner.result = this.task.data
            this.owner.done()
        }
    }


}
