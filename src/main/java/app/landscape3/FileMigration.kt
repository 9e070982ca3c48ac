/*
 * Moves landscape files (names ending in "yla") out of the landscape directory of one
 * external-storage folder and records where each file went. The constructor picks the source and
 * target folder names from YoModel.isFree. hasSourceFiles and isRequired only look at the source
 * directory. migrate moves each file and replaces the recorded map at its end, so getMovedFiles
 * and getRenamedIds show only the last run's results. uniqueFileName picks each destination name
 * so that no existing file is overwritten.
 */
package app.landscape3

import app.common.Log2
import app.diagnostics.CrashReporter
import rs.lib.mp.file.FileFilter
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.StorageRoot
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel

/*
 * Moves .yla landscapes found in the landscape directory of the source folder
 * into the app storage directory and remembers the old and new file URLs.
 * The source folder is "YoWindow", or "YoWindowWeather" for the free app.
 */
class FileMigration {
    private var sourceFolder: String
    private var targetFolder: String
    private val fileFilter: FileFilter
    private var movedFiles: MutableMap<String, String> = HashMap<String, String>()

    init {
        this.fileFilter = YlaFileFilter()

        // The target is always the other of the two folder names, so the free and paid builds each
        // pull landscapes from the opposite app's folder.
        targetFolder = "YoWindowWeather"
        sourceFolder = "YoWindow"
        if (YoModel.isFree) {
            targetFolder = "YoWindow"
            sourceFolder = "YoWindowWeather"
        }
    }

    private class YlaFileFilter : FileFilter {
        override fun accept(file: FilePath): Boolean {
            // Only the suffix is tested, without the dot, so "foo.yla" matches and so does any
            // name ending in "yla".
            return file.getName2().endsWith("yla")
        }
    }

    private fun buildDirPath(name: String): String {
        return StorageRoot.externalStorageDirPath + FilePath.separator + name + FilePath.separator + "landscape"
    }

    /**
     * A listing that fails (null) counts as no files, so this returns false rather than reporting
     * an error.
     */
    fun hasSourceFiles(): Boolean {
        val dir = FilePath(this.buildDirPath(this.sourceFolder))
        if (!dir.exists()) return false
        val files = dir.listFilesFiltered(this.fileFilter)
        return !(files ?: arrayOfNulls<FilePath>(0)).isEmpty()
    }

    /**
     * Returns true when there is nothing to do (no source directory, or no matching files).
     * Returns false when the listing fails or any single rename fails. A failed rename does not
     * stop the loop, so the remaining files are still tried.
     */
    fun migrate(): Boolean {
        Log2.write("LandscapeMigrationHelper", "migrate")
        // Cleared first, so the early returns below leave an empty map rather than the results of
        // a previous run.
        movedFiles.clear()
        val srcDir = FilePath(this.buildDirPath(this.sourceFolder))
        var ok = true
        if (!srcDir.exists()) {
            Log2.write("LandscapeMigrationHelper", "migrate: source dir does NOT exists")
            return true
        }
        val files = srcDir.listFilesFiltered(this.fileFilter)
        if (files == null) {
            Log2.write("LandscapeMigrationHelper", "migrate: problem listing files")
            return false
        }
        Log2.write("LandscapeMigrationHelper", "migrate: source files count " + files.size)
        if (files.isEmpty()) return true
        Log2.write("LandscapeMigrationHelper", "migrate: from $sourceFolder to $targetFolder")

        val targetDir: FilePath = FilePath(this.buildDirPath(this.targetFolder))
        targetDir.makeDirectories()
        val movedMap: MutableMap<String, String> = java.util.HashMap<String, String>()

        // Files are renamed into the directory given by Disk.getStorageDirPath(1). targetDir above
        // is only created.
        val tempTargetDir = FilePath(Disk.getStorageDirPath(1))
        for (file in files) {
            // Every ".yla" occurrence is removed, giving the base name: "beach.yla" becomes
            // "beach".
            val dirName = file.getName2().replace(".yla", "")
            val fileName: String = uniqueFileName(dirName, tempTargetDir)
            val target: FilePath = FilePath(tempTargetDir.absolutePath, fileName)
            val moveOk = file.renameTo2(target)
            Log2.write("LandscapeMigrationHelper", "migrate: moving " + file.absolutePath + " to " + target.absolutePath + " success=" + moveOk)
            if (!moveOk) ok = false
            // If both the source and the destination still exist after the move, the source is
            // deleted. A failed delete is only reported to CrashReporter and does not change ok.
            if (target.exists() && file.exists()) {
                if (!file.delete2()) {
                    kotlin.run {
                        CrashReporter.recordException(IllegalStateException("Problem removing file: " + file.absolutePath))
                    }
                }
            }
            Log2.write("LandscapeMigrationHelper", "migrate: moving file ok=" + moveOk)
            if (moveOk) movedMap.put("file://" + file.absolutePath, "file://" + target.absolutePath)
        }
        Log2.write("LandscapeMigrationHelper", "migrate: finished")
        // The field is swapped in only here, after the loop finishes.
        this.movedFiles = movedMap
        return ok
    }

    /**
     * Returns the field itself, so a caller's changes affect what getRenamedIds reports.
     */
    fun getMovedFiles(): MutableMap<String, String> {
        return movedFiles
    }

    /** There are landscapes left in the old folder to move. */
    fun isRequired(): Boolean = hasSourceFiles()

    /** The landscape ids the last migration changed, old id to new id. */
    fun getRenamedIds(): Map<String, String> = movedFiles

    companion object { 
        /**
         * Returns the name only, not the path. If beach.yla and beach_1.yla already exist in dir,
         * the loop tries beach_2.yla and returns that.
         */
        fun uniqueFileName(name: String, dir: FilePath): String {
            var c = 0
            var f = FilePath(dir.absolutePath, name + ".yla")
            while (f.exists()) {
                c++
                f = FilePath(dir.absolutePath, name + "_" + c + ".yla")
            }
            return f.getName2()
        }
    }

}
