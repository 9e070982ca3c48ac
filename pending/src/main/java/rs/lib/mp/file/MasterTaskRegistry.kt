package rs.lib.mp.file

import app.common.App

/**
 * Holds the master task in progress for each url, from doInit until doFinish; a later task for the
 * same url takes the place of the earlier one.
 */
object MasterTaskRegistry {
    private val tasksByUrl = HashMap<String, FileDownloadMasterTask>()

    fun getTask(url: String): FileDownloadMasterTask? {
        App.threadChecker().check()
        return tasksByUrl[url]
    }

    fun removeTask(task: FileDownloadMasterTask) {
        App.threadChecker().check()
        tasksByUrl.remove(task.url)
    }

    fun addTask(task: FileDownloadMasterTask) {
        App.threadChecker().check()
        tasksByUrl[task.url] = task
    }
}
