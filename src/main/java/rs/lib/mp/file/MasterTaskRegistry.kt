/*
 * Maps each URL to its current master task in a plain HashMap; every access first runs the thread
 * checker.
 */
package rs.lib.mp.file

import app.common.App

object MasterTaskRegistry {
    private val tasksByUrl = HashMap<String, FileDownloadMasterTask>()

    fun getTask(url: String): FileDownloadMasterTask? {
        App.getThreadChecker().checkThread()
        return tasksByUrl[url]
    }

    fun removeTask(task: FileDownloadMasterTask) {
        App.getThreadChecker().checkThread()
        // Removes the entry only when it is this very task, so a later master registered for the
        // same URL stays in place.
        if (tasksByUrl[task.url] === task) tasksByUrl.remove(task.url)
    }

    fun addTask(task: FileDownloadMasterTask) {
        App.getThreadChecker().checkThread()
        tasksByUrl[task.url] = task
    }
}
