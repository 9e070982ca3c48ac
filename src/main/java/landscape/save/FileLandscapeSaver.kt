/*
 * Saves a landscape as a zip file on the local file system. save writes the zip into a temp file
 * and renames the current landscape file to a .old backup. It then moves the temp file to the
 * target path, deletes the backup and returns the target path. The photo may be read from the
 * current landscape file itself, so it is read while writing the zip, before the backup rename
 * moves that file. targetFile is recomputed on each access, while the other paths are lazy and
 * fixed after first use.
 */
package landscape.save

import android.os.Build
import app.common.DebugFlags
import app.diagnostics.CrashReporter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import app.common.Log2
import photo.LandscapePaths as FileDirs
import photo.PhotoData as WidgetConfig
import app.stream.ByteArrayStreamProvider
import app.stream.StreamProvider
import app.stream.UriStreamProvider
import app.stream.ZipEntryStreamProvider

/**
 * dirType selects the target directory through fileDirs.getFile.
 */
class FileLandscapeSaver(
    private val dirType: Int,
    photoData: WidgetConfig,
    customLandscapeName: String?,
) : LandscapeSaver(photoData, "FileStorageSaver", customLandscapeName) {


    /**
     * Null for a landscape with no local file yet; when editing, the previous landscape's path is
     * preferred.
     */
    private val landscapeFile: File? by lazy {
        val path = photoData.previous?.landscapeInfo?.getLocalPath()
            ?: landscapeInfo.getLocalPath()
        if (path != null) File(path) else null
    }

    /**
     * Backup path beside the current file, e.g. /dir/Hill becomes /dir/Hill.old.
     */
    private val oldFile by lazy {
        landscapeFile?.let {
            File(it.absolutePath + ".old")
        }
    }

    /**
     * Same name as the target, in a separate fileDirs directory; a stale file of that name is
     * deleted, and check throws if that fails.
     */
    private val tempFile by lazy {
        val name = targetFile.name
        val file = fileDirs.getFile(name, 5)
        if (file.exists()) {
            Log2.d(logTag, "save: removing previous temp file")
            val ok = file.delete()
            check(ok)
        }
        file
    }

    /**
     * A resolved custom name or the current file's name; throws when neither exists.
     */
    private val targetFile: File
        get() {
            val name = customLandscapeName?.let { FileDirs.resolve(it) }
                ?: checkNotNull(landscapeFile?.name)
            return fileDirs.getFile(name, dirType)
        }

    /**
     * Requires photoData.uri even for the zip branch, which streams photo.jpg out of the current
     * landscape file.
     */
    private fun openPhotoStream(): StreamProvider {
        val uri = checkNotNull(photoData.uri)
        return when {
            photoData.isUriStorage -> UriStreamProvider(context, uri)
            else -> {
                val file = landscapeFile ?: throw IOException("Failed to open old file")
                val zipFile = ZipFile(file.absolutePath)
                val zipEntry = zipFile.getEntry("photo.jpg")
                ZipEntryStreamProvider(zipEntry, zipFile)
            }
        }
    }

    /**
     * True when there is no current file to back up, false when the rename fails, in which case
     * save returns null.
     */
    private fun backupCurrentLandscapeFile(): Boolean {
        val currentFile = landscapeFile ?: return true
        val file = File(currentFile.absolutePath)
        val backupFile = oldFile ?: return false
        Log2.d(logTag, "backupCurrentLandscapeFile: " + backupFile.absolutePath)
        if (!file.renameTo(backupFile)) {
            Log2.d(logTag, "save: Can't save old file: $targetFile")
            return false
        }
        return true
    }

    /**
     * A failed delete of the cached thumbnail is only logged.
     */
    private fun deleteThumbnail() {
        landscapeFile?.let {
            val dir = fileDirs.getDir(3)
            val file = File(dir, it.name + ".thumb_new2")
            if (file.exists()) {
                Log2.d(logTag, "save: deleting thumb %s", file.absolutePath)
                if (!file.delete()) {
                    Log2.d(logTag, "save: Can't delete existing thumbnail!")
                }
            }
        }
    }

    override fun save(): String? {
        Log2.d(logTag, "save")
        try {
            val file = targetFile
            val parent = checkNotNull(file.parentFile)
            parent.mkdirs()
            deleteThumbnail()
            val parentFile = checkNotNull(tempFile.parentFile)
            parentFile.mkdirs()
            val fileOutputStream = FileOutputStream(tempFile)
            val photoBytes = photoData.photoBytes
            val photoBitmapStreamProvider: StreamProvider = when {
                photoBytes != null -> ByteArrayStreamProvider(photoBytes)
                else -> openPhotoStream()
            }
            Log2.d(logTag, "save: writing to %s", tempFile.absolutePath)
            Log2.d(logTag, "save: using photo bytes stream " + photoBitmapStreamProvider)
            writeToZip(fileOutputStream, photoBitmapStreamProvider)
            if (!backupCurrentLandscapeFile()) return null
            // An existing target here is a different file from the one just backed up. For
            // example, saving under custom name Beach while Hill is current: Hill becomes
            // Hill.old, Beach exists, so Hill.old is renamed back and IOException is thrown.
            if (targetFile.exists()) {
                Log2.d(logTag, "save: file " + targetFile.name + " already exists")
                landscapeFile?.let { current -> oldFile?.renameTo(current) }
                throw IOException("File " + targetFile.absolutePath + " already exists")
            }
            Log2.d(logTag, "save: renaming temp file to " + targetFile.absolutePath)
            // Files.move needs API 26; older devices use File.renameTo, and either failure returns
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    app.log.Logger.i("result path: " + Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING));
                } catch (ioex: IOException) {
                    Log2.e(logTag, "save: moving temp new file to gallery FAILED!")
                    return null
                }
            } else {
                if (!tempFile.renameTo(targetFile)) {
                    Log2.e(logTag, "save: moving temp new file to gallery FAILED!")
                    return null
                }
            }
            // The backup is deleted only after the move succeeded, so the previous content stays
            // available until the new file is in place.
            val oldFile = oldFile
            if (oldFile != null) {
                Log2.d(logTag, "save: removing previous file")
                oldFile.delete()
            }
            deleteOutput()
            saved = true
            return targetFile.absolutePath
        } catch (e: Exception) {
            Log2.d(logTag, "save: error - %s", e.message)
            e.printStackTrace()
            if (!DebugFlags.debugMode) {
                CrashReporter.setStringKey("photoData", photoData.toString())
                CrashReporter.recordException(e)
            }
            if (DebugFlags.debugMode) throw Error(e)
            return null
        }
    }
}
