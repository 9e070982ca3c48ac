/*
 * Imports a single landscape file from a content URI on the background dispatcher. The file is
 * saved into the IMPORTED storage directory through the storage access framework, or into a local
 * disk directory when that framework is unavailable. On success resultUri holds the saved file's
 * URI. On failure an RsError is posted through the thread controller, so errorFinish runs there.
 */
package app.landscape.importer2

import android.content.ContentResolver
import android.net.Uri
import app.common.App
import app.common.AppContext
import app.common.Log2
import app.globals.AppServices
import app.globals.SafStorage
import app.locale.Localizer
import naming.FileNamer
import rs.lib.mp.RsError
import rs.lib.mp.file.FileText
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import java.io.File
import java.io.IOException
import java.io.InputStream

class LandscapeImportTask(sourceUriString: String) : CoroutineTask(App.backgroundDispatcher) {
    private val sourceUri: Uri = Uri.parse(sourceUriString)
    private var resultUri: String? = null

    init {
        name = "LandscapeImportTask, url=${sourceUri}"
    }

    private fun getContext() = AppContext.instance.getContext()

    private fun reportError(error: RsError?) {
        // Null means success and posts nothing.
        if (error == null) return
        threadController.post {
            errorFinish(error)
        }
    }

    private fun performImport() {
        val scheme = sourceUri.scheme
        Log2.info("LandscapeImportTask", "performImport: $sourceUri")
        if (ContentResolver.SCHEME_CONTENT == scheme) {
            var inputStream: InputStream? = null
            try {
                inputStream = checkNotNull(getContext().contentResolver.openInputStream(sourceUri))
                val uriString = sourceUri.toString()

                val parsed = sourceUri.lastPathSegment
                // The name is the last path segment with every .yla removed, e.g.
                // landscapes/hill.yla gives hill. A segment without .yla gets land_ plus the
                // current milliseconds.
                var name = if (parsed != null && parsed.isNotEmpty() && parsed.contains(".yla")) {
                    File(parsed).name.replace(".yla", "")
                } else {
                    "land_" + System.currentTimeMillis()
                }
                if (SafStorage.isSafAvailable()) {
                    val dir = AppServices.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.IMPORTED)
                        ?: throw IOException("Unable to open imported directory")
                    name += ".yla"
                    // On a clash, a millisecond suffix goes before the extension, so an existing
                    // hill.yla leads to hill_<millis>.yla.
                    val exists = dir.findFile(name) != null
                    if (exists) {
                        name = name.replace(".yla", "") + "_" + System.currentTimeMillis() + ".yla"
                    }
                    val file = dir.createFile("application/yowindow", name)
                    if (file == null) {
                        reportError(RsError("error", "Problem creating file ${name} in storage"))
                        return
                    }
                    val output = checkNotNull(getContext().contentResolver.openOutputStream(file.uri, "w"))
                    // use closes the output stream after the copy; the input stream is closed in
                    // finally.
                    output.use { FileText.copyStream(inputStream, it) }
                    resultUri = file.uri.toString()
                } else {
                    // Without the storage access framework, FileNamer picks a name not already
                    // used in the disk storage directory.
                    val storageDir = Disk.getStorageDir(4)
                    name = FileNamer.findUniqueName(name, storageDir)
                    val file = File(storageDir.path, name)
                    // This makes sure the parent directory exists; the save below then writes
                    // into it under the file name.
                    file.parentFile?.mkdirs()
                    val ok = FileText.writeStreamToFile(
                        inputStream,
                        checkNotNull(file.parentFile),
                        file.getName()
                    )
                    Log2.info("LandscapeImportTask", "performImport: ok=$ok, path=" + file.absolutePath)
                    if (!ok) {
                        reportError(RsError("error", "Problem saving file path=${sourceUri.path}"))
                        return
                    }
                    resultUri = "file://" + file.absolutePath
                }
            } catch (e: IOException) {
                e.printStackTrace()
                reportError(RsError("error", Localizer.translate("Error"), e.message))
                return
            } catch (se: SecurityException) {
                se.printStackTrace()
                reportError(RsError("error", "Permission denied\nurl=${sourceUri}"))
                return
            } finally {
                inputStream?.close()
            }
            // Reached only after a successful save; passing null posts nothing.
            reportError(null)
            return
        }
        // Only content URIs are handled; file and other schemes end with this error.
        this.reportError(RsError("error", "Unknown uri scheme $scheme"))
    }

    fun getResult(): String? {
        return resultUri
    }

    override fun doRun() {
        performImport()
    }

    companion object

}
