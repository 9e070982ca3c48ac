/*
 * Saves text to a path on App.backgroundDispatcher by writing a temporary file first and swapping
 * it in with renames. The inner task writes the text as UTF-8 bytes to path.newFile, moves any
 * existing file to path.oldFile, renames the new file to path and then deletes the backup. For
 * data.json the temporary names are data.json.newFile and data.json.oldFile. The outer task only
 * starts or cancels the inner one, whose error or success is forwarded to it.
 */
package rs.lib.mp.file

import app.common.App
import app.common.Log2
import app.locale.Localizer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent

class TextFileSaveTask(path: String, text: String): TextFileBase(path, text) {

    private val saveTask: SaveTask

    init {
        saveTask = SaveTask(path, text)
    }

    override fun doCancel() {
        saveTask.cancel()
    }

    override fun doStart() {
        saveTask.start()
    }

    private inner class SaveTask(private val path: String, private val text: String): CoroutineTask(App.backgroundDispatcher) {
        override fun doFinish(e: TaskEvent) {
            if (this.isCancelled()) return
            if (this.error != null) {
                this@TextFileSaveTask.errorFinish(error!!)
                return
            }
            this@TextFileSaveTask.done()
        }

        override fun doRun() {
            var error: RsError? = null
            var outputStream: FileOutputStream? = null
            try {
                // let's save to a new file
                val newFile = File(path + ".newFile")
                if (newFile.exists()) newFile.delete()
                outputStream = FileOutputStream(newFile)
                outputStream.write(text.toByteArray())
                outputStream.flush()
                outputStream.close()
                // Nulled after closing so the finally block does not close the stream a second
                // time.
                outputStream = null
                val file = File(path)
                var oldFile: File? = null
                if (file.exists()) {
                    oldFile = File(path + ".oldFile")
                    if (oldFile.exists()) {
                        // A leftover backup is deleted first so the rename target is free; if that
                        // fails, the save stops before touching the file at path.
                        if (!oldFile.delete()) {
                            errorFinish(RsError("error", "Problem removing old backup file ${oldFile.absolutePath}"))
                            return
                        }
                    }
                    val res = file.renameTo(oldFile)
                    if (!res) {
                        errorFinish(RsError("error", "Problem creating backup file ${oldFile.absolutePath}"))
                        return
                    }

                }
                // move the new file into place, restoring the backup on failure
                val res = newFile.renameTo(File(path))
                if (!res) {
                    // If the new file cannot take its place, the backup is renamed back; a failed
                    // restore throws a RuntimeException, which the IOException handler below does
                    // not catch.
                    if (oldFile != null) {
                        if (!oldFile.renameTo(File(path))) {
                            throw RuntimeException("Problem restoring from old file ${oldFile.absolutePath}")
                        }
                    }
                    errorFinish(RsError("error", "Problem renaming new file ${newFile.absolutePath}"))
                    return
                }
                // delete the backup
                oldFile?.delete()
            } catch (e: IOException) {
                // IOExceptions become an error with a localized title, reported only after the
                // finally block has closed any open stream.
                error = RsError("error", Localizer.get("Error"), e.message)
                Log2.error("Failed saving dom, path: $path, e...\n$e")
            } finally {
                try {
                    outputStream?.close()
                } catch (ignore: IOException) {
                }

            }
            if (error != null) {
                errorFinish(error)
            }
        }
    }
}
