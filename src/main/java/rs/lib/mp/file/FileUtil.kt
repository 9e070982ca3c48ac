package rs.lib.mp.file

import rs.lib.mp.task.Task

object FileUtil {
    /**
     * A task that writes the text to the file (through a temporary file, see TextFileSaveTask);
     * the caller starts it.
     */
    @JvmStatic
    fun writeTextAsync(path: String, text: String): Task = TextFileSaveTask(path, text)
}
