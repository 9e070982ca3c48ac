/*
 * Downloads a landscape zip and loads the sprite tree in it, exposing the result through
 * spriteTree. doInit, or doRetry after an error, adds a ThreadTask that builds a LoadTask on the
 * main thread. That composite first waits on any download already current in ZipDownloadQueue,
 * then adds a LandscapeFileTask for the zip, retrying failed downloads, and finally adds a disk
 * load on the renderer thread that reads the unpacked files. LoadTask.doFinish copies the tree
 * out, and cancellation passes between this task and the inner main-thread task in both
 * directions.
 */
package yo.lib.mp.gl.landscape.core

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.ZipDownloadQueue
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.StorageRoot
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask

class SpriteTreeDownloadTask(landscape: Landscape, fileName: String, fileVersion: Int, dirUrl: String, dirPath: String) : SpriteTreeLoadTask(landscape.renderer) {
    val landscape: Landscape
    val changeEvent = Signal<Any>()
    /**
     * Load state handed to the SpriteTreeDiskLoadTask that reads the unpacked files.
     */
    var loadState = 2
    /**
     * Built on first read, which doInit does when it names the task, so cacheBuster has to be set
     * before the task starts. With dirUrl "base", fileName "tree", fileVersion 3 and cacheBuster 5
     * the result is "base/tree_3.zip?5"; a cacheBuster of 0 leaves off the query.
     */
    private val zipUrl by lazy {
        var url = fileName + "_" + fileVersion + ".zip"
        url = "$dirUrl/$url"
        if (cacheBuster != 0) {
            url += "?$cacheBuster"
        }
        url
    }
    private val cacheDir: FilePath
    private var fallbackDir: FilePath? = null
    val fileName: String
    private val fileVersion: Int
    private var mainTask: ThreadTask? = null
    private var creationTrace: RuntimeException? = null
    private var stageName: String? = null
    var cacheBuster = 0

    /**
     * How many times a failed zip download is tried again before the task fails.
     */
    var retryCount = 0

    /**
     * When above 0, a load that takes longer than this many seconds fails with a timeout error.
     */
    private var timeoutSec = 0

    fun setTimeoutSec(value: Int) {
        timeoutSec = value
    }

    /**
     * Composite run on the main thread that downloads the zip and then loads it; manual is passed
     * on to each download task.
     */
    private inner class LoadTask(private val manual: Boolean) : CompositeTask() {
        private var mainTask: ThreadTask? = null
        /**
         * Failed downloads so far, compared with retryCount to decide whether to try again.
         */
        private var attempts = 0
        private val onZipFinish: Task.Callback = object : Task.Callback {

            override fun onFinish(event: TaskEvent) {
                val zip = event.task as LandscapeFileTask
                // A failed download is tried again while retries are left; the failed one was
                // added with its error ignored, so the composite goes on with the new one.
                if (zip.error != null && attempts < retryCount && isRunning) {
                    attempts++
                    startZipDownload()
                    return
                }
                // With retryCount 2, the first two failures each start a new download and the
                // third, added with its error not ignored, fails the composite, so there are three
                // downloads in all.
                if (!zip.isSuccess) return
                if (renderer.isDisposed()) {
                    errorFinish(RsError("error", "Error"))
                    return
                }

                // The disk read runs on the renderer thread, and doFinish later takes the tree
                // from it.
                mainTask = ThreadTask(renderer.threadController, object : TaskBuilder {
                    override fun build(): Task {
                        return SpriteTreeDiskLoadTask(renderer, zip.getTargetDir().path + "/" + zip.fileName, loadState)
                    }
                })
                add(mainTask!!)
            }
        }

        private fun startZipDownload() {
            var zipTask = LandscapeFileTask(landscape, fileName, fileVersion)
            zipTask.expectedFileNames = listOf("$fileName.png", "$fileName.bin")
            zipTask.manual = manual
            zipTask.onFinishCallback = onZipFinish
            // The task's error is ignored only while retries remain, so the failure of the final
            // try ends the composite.
            add(zipTask, attempts < retryCount)
        }

        private fun obtainCachedTask(): Task? {
            // A download already in progress is waited for, and this task's own download starts
            // once that one finishes.
            val task = ZipDownloadQueue.getCurrentTask() ?: return null
            task.onFinishSignal.once { startZipLoad() }

            return task
        }

        private fun startZipLoad() {
            startZipDownload()
        }


        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isSuccess) {
                // On success the disk load is the task doFinish reads from; a null tree despite
                // success is reported along with the task's state rather than thrown.
                val diskLoadTask = checkNotNull(mainTask).task as SpriteTreeDiskLoadTask
                spriteTree = diskLoadTask.spriteTree
                if (spriteTree == null) {
                    val error = diskLoadTask.error
                    CrashReporter.setStringKey("diskLoadTask.error", error?.toString())
                    CrashReporter.setBooleanKey("diskLoadTask.isSuccess", diskLoadTask.isSuccess)
                    CrashReporter.setBooleanKey("diskLoadTask.isStarted", diskLoadTask.isStarted)
                    CrashReporter.recordException(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            mainTask = null
        }

        override fun doInit() {
            setName("LoadTask(), fileName=$fileName")
            val cached = obtainCachedTask()
            if(cached != null) {
                // The queued download's own error is ignored; only the download started after it
                // counts.
                add(cached, true)
              return
            }
            startZipDownload()
        }

        override fun doStart() {
            super.doStart()
            changeEvent.dispatch(null)
            // With timeoutSec 30 the check fires after 30000 ms. If the composite is still
            // running, it fails with a timeout and cancels each child from a copy of the list, so
            // cancelling cannot disturb the loop.
            if (timeoutSec > 0) {
                App.mainThreadController().postDelayed({
                    if (isRunning) {
                        errorFinish(RsError("timeout", "Timeout"))
                        for (child in ArrayList(children)) child.cancel()
                    }
                }, timeoutSec * 1000L)
            }
        }
    }

    init {
        // Construction must happen on the renderer's thread.
        renderer.threadController.checkThread()
        val root = StorageRoot
        cacheDir = FilePath(root.externalRootDir, dirPath)
        val f = root.hddRootDir
        if (f != null) {
            fallbackDir = FilePath(f, dirPath)
        }
        this.fileName = fileName
        this.fileVersion = fileVersion

        if (DebugFlags.isBeta) {
            creationTrace = RuntimeException()
            val s = checkNotNull(renderer.stage)
            stageName = s.name
        }

        // Allows the task to be retried after an error, which goes through doRetry.
        userCanRetryAfterError = true
    }

    private inner class LoadTaskFactory : TaskBuilder {
        private var manual = false
        fun setManual(manual: Boolean) {
            this.manual = manual
        }

        override fun build(): Task {
            return LoadTask(manual)
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.isBeta) {
            pendingTasks.remove(zipUrl)
        }
        // Cancelling this task also stops the inner main-thread task if it is still running.
        if (isCancelled) {
            val mainTask = mainTask
            if (mainTask != null && mainTask.isRunning) {
                Log2.log("Before mainThreadTask.cancel()")
                mainTask.cancel()
            }
        }
        mainTask = null
    }

    override fun doInit() {
        name = "SpriteTreeDownloadTask(), $zipUrl"
        val s = checkNotNull(renderer.stage)

        if (DebugFlags.isBeta) {
            creationTrace = RuntimeException()
            stageName = s.name
            // Only a pending task with the same renderer hash counts as a parallel load of the
            // same file; the report carries both tasks' state and the earlier creation trace.
            val other = pendingTasks[zipUrl]
            if (other != null) if (other.renderer.hashCode() == renderer.hashCode()) {
                CrashReporter.setStringKey("stageName", stageName)
                CrashReporter.setStringKey("zipUrl", zipUrl)
                CrashReporter.setBooleanKey("pending.finished", other.isFinished)
                CrashReporter.setBooleanKey("pending.cancelled()", other.isCancelled)
                CrashReporter.setStringKey("pending.error", other.error.toString() + "")
                CrashReporter.setIntKey("renderer.hash", renderer.hashCode())
                CrashReporter.setIntKey("pending.renderer.hash", other.renderer.hashCode())
                if (other.creationTrace != null) {
                    CrashReporter.setStringKey("pending.stack", Log2.stackTraceWithCause(other.creationTrace!!, true))
                }
                CrashReporter.recordException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            pendingTasks.put(zipUrl, this)
        }
        val mainTask = ThreadTask(App.mainThreadController(), LoadTaskFactory())
        mainTask.setName("SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl")
        // A cancel of the inner task that this task did not start is passed up as a cancel of this
        // task.
        mainTask.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                if (!isCancelled && mainTask.isCancelled) {
                    cancel()
                }
            }
        }
        add(mainTask)
        this.mainTask = mainTask
    }

    override fun doRetry(manual: Boolean) {
        setError(null)
        // A retry needs the previous inner task to have ended; the new one carries the manual flag
        // into LoadTask.
        if (mainTask != null && mainTask!!.isRunning) throw IllegalStateException("mainThreadTask is running.")

        val factory = LoadTaskFactory()
        factory.setManual(manual)
        mainTask = ThreadTask(App.mainThreadController(), factory)
        mainTask!!.setName("SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl")
        add(mainTask!!)
    }

    companion object {
        // Tasks in progress by zip URL, used to detect parallel downloads of the same file
        private val pendingTasks = HashMap<String, SpriteTreeDownloadTask>()
    }

    init {
        this.landscape = landscape
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + zipUrl
    }
}
