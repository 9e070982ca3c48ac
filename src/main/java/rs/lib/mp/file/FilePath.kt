package rs.lib.mp.file

import app.common.AppContext
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class FilePath(val absolutePath: String) {
    /**
     * Joins the parts with the platform separator, so FilePath("/data", "a.txt") has the path
     * "/data/a.txt".
     */
    constructor(parent: String, name: String): this(parent + File.separator + name)

    val path: String
        /**
         * Renaming the JVM getter to pathValue keeps it from clashing with the explicit getPath()
         * below.
         */
        @JvmName("pathValue") get() = this.absolutePath

    fun getPath(): String = path

    /**
     * The File is built on first use and then reused for every later call on this instance.
     */
    private val nativeFileLazy = lazy { File(FileIo.stripFileScheme(absolutePath)) }
    val nativeFile: File
        get() = nativeFileLazy.value

    fun getName2(): String = this.nativeFile.name
    fun delete2(): Boolean = this.nativeFile.delete()
    /**
     * For an "assets://" path, whether the asset can be opened.
     */
    fun exists(): Boolean {
        // The asset is opened and closed at once only to probe it, and a failed open gives false.
        if (absolutePath.startsWith("assets://")) return openInputStream()?.use { true } ?: false
        return this.nativeFile.exists()
    }
    fun isDirectory2(): Boolean = this.nativeFile.isDirectory
    fun lastModified2(): Long = this.nativeFile.lastModified()
    fun makeDirectories(): Boolean = this.nativeFile.mkdirs()
    fun renameTo2(dest: FilePath) = this.nativeFile.renameTo(dest.nativeFile)

    fun openInputStream(): InputStream? {
        // Special handling for "assets://" prefix
        if (absolutePath.startsWith("assets://")) {
            try {
                val assetPath = absolutePath.substring("assets://".length)
                return AppContext.instance.context.assets.open(assetPath)
            }
            catch (ioe: IOException) {
                return null
            }
        }
        else {
            // Open failures from a missing file or denied access leave fis null, so callers get
            // null rather than an exception.
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(this.nativeFile)
            }
            catch (ioe: IOException) {
            }
            catch (se: SecurityException) {
            }
            return fis
        }
    }

    fun listFiles2(): Array<FilePath>? {
        return listFilesFiltered(object : FileFilter {
            override fun accept(file: FilePath): Boolean = true
        })
    }

    fun listFilesFiltered(filter: FileFilter): Array<FilePath>? {
        val nativeFilter = java.io.FileFilter { file: File ->
            this@FilePath.matchesFilter(filter, file)
        }
        // Null when this path is not a directory or the listing fails.
        val files = this.nativeFile.listFiles(nativeFilter) ?: return null
        return files.filterNotNull().map { FilePath(it.absolutePath) }.toTypedArray()
    }

    private fun matchesFilter(filter: FileFilter, file: File) = filter.accept(FilePath(file.absolutePath))

    companion object {
        val separator: String get() = File.separator
    }

    override fun toString() = this.absolutePath
}

/**
 * The file's name, the last part of its path (getName2).
 */
val FilePath.name2: String
    get() = getName2()
