/*
 * Moves files: a background task copies the relative paths from srcDir to dstDir. Only when that
 * copy reports true does its finish callback add a second background task that deletes the same
 * paths under srcDir. A false result from either step finishes the composite task with a localized
 * error. doInit must run first, since it adds the copy task that starts the chain, and succeeded
 * is the only state written between the two steps.
 */
package app.files

import app.common.Log2
import app.locale.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.FileText
import rs.lib.mp.file.FileDeleter
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.CoroutineResultTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import java.io.File

class DeleteFilesTask(
    val srcDir: File,
    val dstDir: File,
    val relativePaths: Array<String>
) : CompositeTask() {

    /**
     * Holds the copy step's outcome only; the delete step never changes it.
     */
    var succeeded = false

    private val checkFinishListener = object : Task.Callback {
        override fun onFinish(e: TaskEvent) {
            succeeded = checkNotNull((e.task as CoroutineResultTask<Boolean?>).result)
            if (!succeeded) {
                errorFinish(RsError("error", Localizer.get("Error")))
                return
            }
            // Copy succeeded, now remove the source files
            val deleteTask = object : CoroutineResultTask<Boolean>() {
                // Starts as false, so a run that never assigns it is read as a failure.
                override var result: Boolean? = false
                override fun doRun() {
                    var ok = true
                    for (relativePath in relativePaths) {
                        val file = FilePath(File(srcDir, relativePath).absolutePath)
                        // Directories need FileDeleter.deleteRecursively, which is not used for plain files.
                        val success = if (file.isDirectory2()) {
                            FileDeleter.deleteRecursively(file)
                        } else {
                            file.delete2()
                        }
                        Log2.info("File deleted: ${file.absolutePath}, deleteOk=$success")
                        // success is computed before this line, so one failed path makes the
                        // result false while every remaining path is still tried.
                        ok = ok && success
                    }
                    result = ok
                }
            }
            deleteTask.onFinishCallback = deleteFinishListener
            add(deleteTask)
        }
    }

    private val deleteFinishListener = object : Task.Callback {
        override fun onFinish(e: TaskEvent) {
            val success = checkNotNull((e.task as CoroutineResultTask<Boolean>).result)
            if (!success) {
                errorFinish(RsError("error", Localizer.get("Error")))
            }
        }
    }

    override fun doInit() {
        super.doInit()
        val copyTask = object : CoroutineResultTask<Boolean>() {
            override var result: Boolean? = false
            override fun doRun() {
                result = FileText.copyRelativePaths(srcDir, dstDir, relativePaths)
            }
        }
        copyTask.onFinishCallback = checkFinishListener
        add(copyTask)
    }
}
