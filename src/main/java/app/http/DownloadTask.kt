package app.http

import rs.lib.mp.file.FilePath
import rs.lib.mp.task.BaseTask

abstract class DownloadTask(
    val url: String,
    val destinationPath: String
) : BaseTask() {
    /**
     * Set once the download completes, and null before that.
     */
    var resultFile: FilePath? = null

    /**
     * Where the task was made, for the rate limiter's report.
     */
    val constructionStack: Exception = Exception()
}
