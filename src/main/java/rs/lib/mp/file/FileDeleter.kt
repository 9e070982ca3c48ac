/*
 * Deletes a file or a whole directory tree depth-first, children before their parent, and reports
 * only whether the top path itself was removed.
 */
package rs.lib.mp.file

object FileDeleter {
    @JvmStatic
    fun deleteRecursively(directory: FilePath): Boolean {
        if (directory.exists()) {
            val files = directory.listFiles2()

            files?.let {
                for (i in files.indices) {
                    if (files[i].isDirectory2()) {
                        deleteRecursively(files[i])
                    }
                    else {
                        files[i].delete2()
                    }
                }
            }
        }
        // Results of deleting children are ignored, so a path that does not exist, or a directory
        // left non-empty, gives false here.
        return directory.delete2()
    }
}
