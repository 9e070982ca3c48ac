package rs.lib.mp.file

/**
 * Zip downloads run one at a time: the last one started is the current task, and a zip download
 * made while it runs waits for it.
 */
object ZipDownloadQueue {
    private var currentTask: ZipDownloadTask? = null

    fun getCurrentTask(): ZipDownloadTask? = currentTask?.takeIf { !it.isFinished }

    fun addTask(task: ZipDownloadTask) {
        currentTask = task
        task.onFinishSignal.once {
            if (currentTask === task) currentTask = null
        }
    }
}
