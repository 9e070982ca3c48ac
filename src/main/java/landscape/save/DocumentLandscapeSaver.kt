/*
 * Saves a landscape as a zip document in the MY storage directory, using the storage access
 * framework. save writes the zip into a new temp document. It then moves the current document
 * aside under a timestamped name, renames the temp document to the final name and deletes the
 * moved-aside one. A failed write therefore leaves the current document untouched. documentName
 * must be resolved while the current document still has its name, and that happens when save first
 * touches tempDocument.
 */
package landscape.save

import androidx.documentfile.provider.DocumentFile
import app.common.DebugFlags
import app.diagnostics.CrashReporter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import app.common.Log2
import photo.LandscapePaths as FileDirs
import photo.PhotoData as WidgetConfig
import app.stream.ByteArrayStreamProvider
import app.stream.StreamProvider
import app.stream.UriStreamProvider
import app.stream.ZipEntryStreamProvider
import app.globals.AppServices
import rs.lib.mp.file.FileText as StreamUtils
import yo.lib.mp.model.landscape.saf.LandscapeStorage

class DocumentLandscapeSaver(
    photoData: WidgetConfig,
    customLandscapeName: String?,
) : LandscapeSaver(photoData, "DocumentStorageSaver", customLandscapeName) {
    /**
     * Resolved by whichever step needs the directory first; throws IOException when it can't be
     * found or created.
     */
    private val myDirectoryDocument by lazy {
        val document = AppServices.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY)
        if (document == null) throw IOException("Unable to open my directory")
        document
    }

    /**
     * Set by renameCurrentDocument and deleted by save once the temp document holds the final
     * name.
     */
    private var previousDocument: DocumentFile? = null

    /**
     * Without uri storage, the photo comes from the local backup copy, so it stays readable after
     * the current document is renamed; the opened ZipFile is handed to the provider.
     */
    private fun openPhotoStream(): StreamProvider {
        // Reads the photo from the current uri or from the backup copy of the document
        if (photoData.isUriStorage) {
            val uri = checkNotNull(photoData.uri)
            return UriStreamProvider(context, uri)
        } else {
            val zipFile = ZipFile(backupFile.absolutePath)
            val zipEntry = zipFile.getEntry("photo.jpg")
            return ZipEntryStreamProvider(zipEntry, zipFile)
        }
    }

    /**
     * Copies the document at photoData.originalUri into a local file named after documentName,
     * deleting any earlier copy first.
     */
    private val backupFile: File by lazy {
        val file = fileDirs.getFile(documentName, 5)
        file.parentFile?.mkdirs()
        file.delete()
        val fileOutputStream = FileOutputStream(file)
        val uri = checkNotNull(photoData.originalUri)
        val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IOException("Failed to open FD")
        val fileInputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
        Log2.d(logTag, "backupPreviousDocument: to %s", file.absolutePath)
        StreamUtils.copy(fileInputStream, fileOutputStream)
        fileInputStream.close()
        fileOutputStream.close()
        file
    }

    /**
     * The current time in milliseconds is prefixed to documentName, so Hill becomes <millis>_Hill
     * and can't clash with the current document; a leftover document with that exact name is
     * deleted first.
     */
    private val tempDocument: DocumentFile by lazy {
        val name = documentName
        val temp = System.currentTimeMillis().toString() + "_" + name
        val file = myDirectoryDocument.findFile(temp)
        if (file != null) file.delete()
        val documentFile = myDirectoryDocument.createFile("application/yowindow", temp)
            ?: throw IOException("Failed to create document $temp")
        documentFile
    }

    /**
     * A custom name goes through FileDirs.resolve; otherwise the current document's name is
     * reused, and checkNotNull throws when there is no current document either.
     */
    private val documentName: String by lazy {
        customLandscapeName?.let { FileDirs.resolve(it) } ?: checkNotNull(findCurrentDocument()?.name)
    }

    /**
     * Returns null for a uri-stored photo with nothing previous. Otherwise the name comes from the
     * previous photo's originalUri if there is one, and only a document with that name inside the
     * MY directory is returned.
     */
    private fun findCurrentDocument(): DocumentFile? {
        if (photoData.isUriStorage && photoData.previous == null) return null
        val uri = photoData.previous?.originalUri ?: photoData.originalUri
        val documentFile = DocumentFile.fromSingleUri(context, checkNotNull(uri)) ?: throw IOException("Failed to open document")
        val name = documentFile.name ?: throw IOException("Failed get document name")
        return myDirectoryDocument.findFile(name)
    }

    /**
     * Frees the final name, e.g. Hill becomes Hill.<millis>. previousDocument is recorded before
     * renameTo, so save deletes it even if the rename returned false.
     */
    private fun renameCurrentDocument(): Boolean {
        val document = findCurrentDocument() ?: return false
        val currentName = document.name ?: return false
        previousDocument = document
        val name = currentName + "." + System.currentTimeMillis()
        Log2.d(logTag, "renameCurrentDocument: -> %s", name)
        return document.renameTo(name)
    }

    private fun renameTempDocumentToCurrent() {
        val name = documentName
        // A document still holding the final name is moved aside, the temp document takes the
        // name, and the moved one is deleted; a failed check throws into save's catch.
        val current = myDirectoryDocument.findFile(name)
        if (current != null) {
            Log2.d(logTag, "renameTempDocumentToCurrent: " + name + " file already exists")
            val ok = current.renameTo(name + "." + System.currentTimeMillis())
            check(ok)
            check(tempDocument.renameTo(name))

            current.delete()
        } else {
            val ok = tempDocument.renameTo(name)
            check(ok)
        }
        Log2.i(logTag, "renameTempDocumentToCurrent: -> " + tempDocument.uri)
        photoData.uri = tempDocument.uri
    }

    /**
     * Returns null on success and on failure; outside debug mode a failure is reported with the
     * photo data, in debug mode it is rethrown as Error.
     */
    override fun save(): String? {
        Log2.i(logTag, "save: customLandscapeName=" + customLandscapeName)
        try {
            // This first access to tempDocument also resolves documentName before
            // renameCurrentDocument changes the current name.
            Log2.i(logTag, "save: writing to %s", tempDocument.uri)
            val fileOutputStream = context.contentResolver.openOutputStream(tempDocument.uri)
                ?: throw IOException("Failed to open OutputStream")
            val photoBytes = photoData.photoBytes
            val photoBitmapStreamProvider: StreamProvider = when {
                photoBytes != null -> ByteArrayStreamProvider(photoBytes)
                else -> openPhotoStream()
            }
            Log2.d(logTag, "save: using photo bytes stream " + photoBitmapStreamProvider)
            writeToZip(fileOutputStream, photoBitmapStreamProvider)
            fileOutputStream.flush()
            fileOutputStream.close()
            // Renaming starts only after the zip is fully written, so an earlier exception leaves
            // the current document as it was.
            renameCurrentDocument()
            renameTempDocumentToCurrent()
            previousDocument?.let {
                Log2.d(logTag, "save: removing previous file " + it.name)
                it.delete()
                previousDocument = null
            }
            deleteOutput()
            saved = true
        } catch (e: Exception) {
            Log2.d(logTag, "save: error - " + e.message)
            e.printStackTrace()
            val r = RuntimeException("Error saving landscape", e)
            if (!DebugFlags.debugMode) {
                CrashReporter.setStringKey("photoData", photoData.toString())
                CrashReporter.recordException(r)
            }
            if (DebugFlags.debugMode) throw Error(r)
            return null
        }
        return null
    }
}
