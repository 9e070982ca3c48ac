/*
 * Resolves one URL to a local file for one or more client tasks. doInit registers the task in
 * MasterTaskRegistry and returns at once when the file already exists in dir or extraLoadDir;
 * otherwise it adds a DownloadTask child that saves into dir. doFinish unregisters the task and,
 * if a child was created, sets wasDownloaded and takes the child's result file on success before
 * calling onSuccess. With DebugFlags.trackTasks set, a static map keyed by URL logs both creation
 * stacks when a second master starts for a URL that is still pending.
 */
package rs.lib.mp.file

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.http.DownloadTask
import app.http.TaskFactory
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

/**
 * Downloads a file from the given url into the given directory.
 * If the file is already present there (or in the extra load directory) it is not downloaded again.
 */
open class FileDownloadMasterTask : CompositeTask() {
    private var childTask: DownloadTask? = null
    var resultFile: FilePath? = null
        private set
    var wasDownloaded: Boolean = false
        private set

    init {
        App.getThreadChecker().checkThread()
        setUserCanRetryAfterError(true)
    }

    lateinit var url: String

    lateinit var dir: FilePath

    var extraLoadDir: FilePath? = null

    /**
     * Captured at construction only for its stack trace, which the trackTasks log prints.
     */
    private val createTrace: Exception = Exception()

    fun bindClient(clientTask: FileDownloadClientTask) {
        url = clientTask.url
        dir = clientTask.dir
        name = "FileDownloadMasterTask, url=$url"
    }

    /**
     * The file name is taken from the URL; dir is checked before extraLoadDir, and the first file
     * that exists becomes resultFile.
     */
    protected open fun tryUseCachedFile(): Boolean {
        val fileName = checkNotNull(PathUtils.getFileName(url)) { "Required value was null." }

        val file = FilePath(dir.path, fileName)
        if (file.exists()) {
            resultFile = file
            return true
        }

        val extraLoadDir = extraLoadDir
        if (extraLoadDir != null) {
            val file1 = FilePath(extraLoadDir.path, fileName)
            if (file1.exists()) {
                resultFile = file1
                return true
            }
        }

        return false
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        MasterTaskRegistry.removeTask(this)
        val childTask = childTask
        if (childTask != null) {
            // wasDownloaded is set whenever a download child was created, even if it failed; on
            // the cached path it stays false and onSuccess is not called.
            wasDownloaded = true
            if (childTask.isSuccess) {
                resultFile = checkNotNull(childTask.resultFile) { "Required value was null." }
                onSuccess()
            }
        }
        if (DebugFlags.trackTasks) {
            pendingTasks.remove(url)
        }
    }

    override fun doInit() {

        MasterTaskRegistry.addTask(this)

        if (tryUseCachedFile()) {
            done()
            return
        }

        if (DebugFlags.trackTasks) {
            val existing = pendingTasks[url]
            if (existing != null) {
                Log2.error(
                    """
                        BETA. FileDownloadMasterTask.doStart(), file is already being downloaded
                        url=$url, createTrace...
                        ${Log2.stackTraceOf(createTrace)}, pendingTask.createTrace...
                        ${Log2.stackTraceOf(existing.createTrace)}
                        """.trimIndent()
                )
            }
            pendingTasks[url] = this
        }


        val downloadTask = TaskFactory.createDownloadTask(url, dir.path)
        downloadTask.manual = manual
        // The retry flag set to true in init is handed on to the download child.
        downloadTask.userCanRetryAfterError = getUserCanRetryAfterError()
        add(downloadTask)
        this.childTask = downloadTask
    }

    open fun onSuccess() {
    }

    override fun toString(): String {
        var tmpUrl = url

        // extract name of the resource
        if (tmpUrl.endsWith(".png") || tmpUrl.endsWith(".jpg")) {
            tmpUrl = tmpUrl.substring(tmpUrl.lastIndexOf("/") + 1)
        }

        return super.toString() + ", resource=" + tmpUrl
    }

    fun interface Builder {
        fun create(): FileDownloadMasterTask
    }

    companion object {
        private val pendingTasks = HashMap<String, FileDownloadMasterTask>()
    }
}
