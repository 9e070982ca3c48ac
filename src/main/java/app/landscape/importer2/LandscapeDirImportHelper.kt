/*
 * Searches a user-picked document tree breadth-first for a known app directory and collects the
 * .yla files from its landscape or MY subdirectories. It then copies each file into the storage
 * directory named by its item and deletes the source. The search stops at the first directory that
 * yields files, so only that directory's files are imported. A cancel flag is checked between
 * files in both phases, and once it is set the result is an empty list.
 */
package app.landscape.importer2

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.common.AppContext
import app.common.Log2
import app.diagnostics.CrashReporter
import app.globals.AppServices
import rs.lib.mp.file.FileText
import yo.lib.mp.model.landscape.saf.DocumentFileUtil
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import java.io.IOException
import java.util.LinkedList

class LandscapeDirImportHelper {
    /**
     * Set by cancel and read throughout the import; while it is true, importLandscapesFromUri
     * returns an empty list.
     */
    private var cancelled = false

    fun cancel() {
        Log2.info("LandscapeDirImportHelper", "cancel")
        this.cancelled = true
    }

    fun importLandscapesFromUri(uri: String): List<ImportItem> {
        if (this.cancelled) return emptyList()
        this.cancelled = false
        val storage = AppServices.landscapeStorage
        var foundYlaFiles = false
        val files = ArrayList<ImportItem>()
        val activity = AppContext.instance.getContext()
        // A null tree document, or a storage directory that cannot be found or created, ends the
        // import with nothing found.
        val root = DocumentFile.fromTreeUri(activity, Uri.parse(uri)) ?: return emptyList()
        val dirs = LinkedList<DocumentFile>()
        dirs.add(root)
        val yoWindowDir = storage.findOrCreateDir(LandscapeStorage.StorageDirType.YOWINDOW) ?: return emptyList()
        var dirCount = 0
        // Breadth-first walk: subdirectories are appended at the tail and popped from the head.
        // The walk ends as soon as any matched directory yields .yla files.
        while (!dirs.isEmpty() && !foundYlaFiles) {
            dirCount++
            val dir = dirs.pop()
            val dirFiles = dir.listFiles()
            for (file in dirFiles) {
                if (this.cancelled) {
                    return emptyList()
                }
                // Only directories are examined here; .yla files are picked up only inside matched
                // subdirectories.
                if (file.isFile) continue
                var yoWindowDirUri = yoWindowDir.getUri()
                var fileUri = file.getUri()
                // When the entry is the app's own storage directory, only its landscape
                // subdirectory is searched, and the walk does not descend into it further.
                if (yoWindowDirUri == fileUri) {
                    foundYlaFiles = this.importYlaFilesFromDir(file, "landscape", files)
                    if (foundYlaFiles) {
                        break
                    }
                    continue
                }
                if (file.name == LandscapeStorage.StorageDirType.YOWINDOW.value || file.name == "YoWindowWeather") {
                    Log2.info("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir " + file.uri)
                    // The non-short-circuit or scans both subdirectories, so files from landscape
                    // and MY are collected together.
                    foundYlaFiles = this.importYlaFilesFromDir(file, "landscape", files) or this.importYlaFilesFromDir(file, LandscapeStorage.StorageDirType.MY.value, files)
                    if (foundYlaFiles) {
                        break
                    }
                    continue
                }
                dirs.addLast(file)
            }
        }
        Log2.debug("LandscapeDirImportHelper", "importLandscapesFromUri: examined " + dirCount + " dirs")


        Log2.info("LandscapeDirImportHelper", "importLandscapesFromUri: found " + files.size + " files")
        val importedFiles = ArrayList<ImportItem>()
        // copy to target dir
        var i = 0
        while (i < files.size) {
            if (this.cancelled) {
                return emptyList()
            }
            val item = files[i]
            val targetDir = storage.findOrCreateDir(LandscapeStorage.fromString(item.targetDir))
            // A missing target directory stops copying, but items already copied are still
            // returned.
            if (targetDir == null) break
            var name = item.file.name
            if (name != null) {
                val exists = DocumentFileUtil.findFile(targetDir, name) != null
                if (exists) {
                    // On a name clash, a millisecond timestamp goes before the extension, e.g.
                    // a.yla becomes a_<millis>.yla.
                    name = name.replace(".yla", "") + "_" + System.currentTimeMillis() + ".yla"
                }

                Log2.debug("LandscapeDirImportHelper", "importLandscapesFromUri: importing " + item.file.uri)
                val targetFile = targetDir.createFile("application/yowindow", name)
                if (targetFile == null) {
                    CrashReporter.recordException(RuntimeException("Importing landscape error: file null"))
                    i++
                    continue
                }
                try {
                    val output = activity.contentResolver.openOutputStream(targetFile.getUri(), "w")
                    if (output != null) {
                        val input = activity.contentResolver.openInputStream(item.file.getUri())
                        if (input != null) {
                            FileText.copyStream(input, output)
                            output.close()
                            // The source is deleted only after its contents were copied, so a
                            // failed copy leaves the original in place. The item counts as
                            // imported whatever delete returns.
                            importedFiles.add(item)
                            item.file.delete()
                        }
                    }
                } catch (e: IOException) {
                    Log2.logException(e)
                }
            }
            i++
        }
        Log2.debug("LandscapeDirImportHelper", "importLandscapesFromUri: copied " + importedFiles.size + " files")
        return importedFiles
    }

    /**
     * Looks up dirName under parent and queues every .yla file in it with target MY, whatever
     * dirName was. Returns whether any files were found.
     */
    private fun importYlaFilesFromDir(parent: DocumentFile, dirName: String, files: MutableList<ImportItem>): Boolean {
        val dir = DocumentFileUtil.findDir(parent, dirName) ?: return false
        val localYlaFiles = DocumentFileUtil.listFilesWithExtension(dir, "yla")
        for (localYlaFile in localYlaFiles) {
            files.add(ImportItem(localYlaFile, LandscapeStorage.StorageDirType.MY.value))
        }
        return !localYlaFiles.isEmpty()
    }

    class ImportItem(
        val file: DocumentFile,
        val targetDir: String,
    )
}
