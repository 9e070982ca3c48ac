/*
 * Lets several client tasks share one master download of the same URL. On start, a client looks up
 * the URL's master task in MasterTaskRegistry or builds a new one through its builder. It then
 * subscribes to the master's progress, error and finish signals and starts the master if it is not
 * already running. The master's outcome is mirrored onto the client as cancel, error, or done with
 * the master's result file. doFinish removes the three listeners, so a finished client stops
 * hearing from a master that other clients may still use.
 */
package rs.lib.mp.file

import app.common.App
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Starts master task to load file from the url to the specified directory.
 * If there is already master task this class will use it otherwise creates a new one.
 */
open class FileDownloadClientTask(@JvmField val url: String, @JvmField val dir: FilePath): Task() {
    private val onMasterProgress: EventListener<TaskEvent>
    private val onMasterError: EventListener<TaskEvent>
    private val onMasterFinish: EventListener<TaskEvent>
    var resultFile: FilePath? = null
    var masterTask: FileDownloadMasterTask? = null
    /**
     * manual, extraLoadDir and builder only take effect when this client creates the master; a
     * master found in the registry keeps the settings it was made with.
     */
    @JvmField
    var manual: Boolean = false
    @JvmField
    var extraLoadDir: FilePath? = null
    var builder: FileDownloadMasterTask.Builder = FileDownloadMasterTask.Builder { -> FileDownloadMasterTask() }
    var localUrl: String? = null
        private set
    var wasDownloaded: Boolean = false

    init {

        App.getThreadChecker().checkThread()

        onMasterProgress = EventListener {
            val masterTask = checkNotNull(masterTask) { "Required value was null." }
            progress(masterTask.getUnits(), masterTask.getTotalUnits())
        }

        onMasterError = EventListener { event ->
            val taskEvent = event as TaskEvent
            retranslateOnError(taskEvent)
        }

        // Cancellation wins over an error, and the result file is copied only on success, while
        // wasDownloaded is copied in every case.
        onMasterFinish = EventListener {
            val masterTask = checkNotNull(masterTask) { "Required value was null." }
            wasDownloaded = masterTask.wasDownloaded
            if (masterTask.isCancelled()) {
                cancel()
            } else if (masterTask.error != null) {
                errorFinish(masterTask.error!!)
            } else {
                resultFile = masterTask.resultFile
                done()
            }
        }

    }

    override fun doFinish(e: TaskEvent) {
        masterTask?.let { masterTask ->
            masterTask.onProgressSignal.remove(onMasterProgress)
            masterTask.onErrorSignal.remove(onMasterError)
            masterTask.onFinishSignal.remove(onMasterFinish)
        }
    }

    override fun doStart() {
        App.getThreadChecker().checkThread()
        val fileName = checkNotNull(PathUtils.stripDirectory(url)) { "Required value was null." }
        localUrl = "file://" + FilePath(dir.path, fileName).path

        var masterTask = MasterTaskRegistry.getTask(url)
        this.masterTask = masterTask
        if (masterTask == null) {
            masterTask = this.builder.create()
            masterTask.bindClient(this)
            masterTask.extraLoadDir = this.extraLoadDir
            this.masterTask = masterTask
            masterTask.manual = this.manual
        } else {
            // A registered master that has already failed has its error event passed on at once; a
            // finished master without an error throws instead.
            if (masterTask.error != null) {
                val errorEvent = masterTask.getErrorEvent()
                    ?: throw IllegalStateException("errorEvent is null, error=" + error + ", task=" + masterTask)
                retranslateOnError(errorEvent)
            } else if (masterTask.isFinished) {
                val message = "masterTask is finished, url=" + masterTask.url
                throw IllegalStateException(message)
            }
        }
        // The shared master must write into the same directory as this client; a master built here
        // always matches, since bindClient copied dir from this client.
        if (masterTask.dir.path == dir.path) {
            masterTask.onProgressSignal.add(onMasterProgress)
            masterTask.onErrorSignal.add(onMasterError)
            masterTask.onFinishSignal.add(onMasterFinish)
            if (!masterTask.isRunning) {
                masterTask.start()
            }
        } else {
            val message = "cache paths mismatch, uri=${url}, dir=$dir, masterTask.dir=${masterTask.dir}"
            throw IllegalStateException(message)
        }
    }
}
