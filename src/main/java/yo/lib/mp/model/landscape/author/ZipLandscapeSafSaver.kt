/*
 * Saves a landscape as a zip document through the Android Storage Access Framework into the MY
 * directory of the landscape storage, and returns the document's URI string. The three parts are
 * written by writeToZip as uncompressed entries into a new temp document. Then, when updating, the
 * existing document with the target name is renamed to an _old backup, the temp document is
 * renamed to the target name and the backup is deleted. Any exception inside save is logged and
 * turns into null.
 */
package yo.lib.mp.model.landscape.author

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.common.App
import app.common.AppContext
import app.common.Log2
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.landscape.saf.DocumentFileUtil
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import rs.lib.mp.file.FileText
import yo.lib.mp.model.storage.YoStorage
import java.io.BufferedOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipLandscapeSafSaver(
    private val landscapeId: String?,
    private val manifestJson: String,
    private val photo: ByteArray,
    private val mask: ByteArray
) : LandscapeSaver {
    /**
     * Taken once at construction; used to read the display name of the id's URI and to open the
     * output stream for the temp document.
     */
    private val context: Context = AppContext.getContext()

    /**
     * Unlike ZipLandscapeSaver, exceptions here are not logged but propagate to save, which logs
     * them. Closing the zip stream in finally also closes the stream passed in.
     */
    private fun writeToZip(stream: OutputStream) {
        Log2.debug("ZipLandscapeSafSaver", "writeToZip")
        val bufferedOutputStream = BufferedOutputStream(stream)
        val zipOutputStream = ZipOutputStream(bufferedOutputStream)
        try {
            zipOutputStream.setLevel(ZipOutputStream.STORED)
            var zipEntry = ZipEntry("landscape.ywlj")
            zipEntry.method = ZipEntry.STORED

            Log2.debug("ZipLandscapeSafSaver", "writeToZip: writing manifest blob ...")
            val manifestData = manifestJson.toByteArray(charset("utf-8"))
            // A STORED entry must have its size, compressed size and CRC set before putNextEntry,
            // otherwise ZipOutputStream throws a ZipException.
            configureBlobZipEntry(manifestData, zipEntry)
            zipOutputStream.putNextEntry(zipEntry)
            writeBlob(zipOutputStream, manifestData)

            zipEntry = ZipEntry("photo.jpg")
            zipEntry.method = ZipEntry.STORED
            Log2.debug("ZipLandscapeSafSaver", "writeToZip: writing photo blob entry ...")
            configureBlobZipEntry(photo, zipEntry)
            zipOutputStream.putNextEntry(zipEntry)
            writeBlob(zipOutputStream, photo)

            zipEntry = ZipEntry("mask.png")
            zipEntry.method = ZipEntry.STORED
            Log2.debug("ZipLandscapeSafSaver", "writeToZip: writeToZip mask blob entry ...")
            configureBlobZipEntry(mask, zipEntry)
            zipOutputStream.putNextEntry(zipEntry)
            writeBlob(zipOutputStream, mask)

            zipOutputStream.flush()
            // putNextEntry closes the entry before it, so only the last entry needs an explicit
            // closeEntry.
            zipOutputStream.closeEntry()
        } finally {
            FileText.closeQuietly(zipOutputStream)
        }
        Log2.debug("ZipLandscapeSafSaver", "writeToZip: finished")
    }

    /**
     * Save a landscape project as a zip container.
     * If landscapeId is null - creates new one.
     */
    override fun save(): String? {
        try {
            // Saving needs the SAF-based storage; any other storage type returns null at once.
            val ls = YoStorage.landscapeStorage as? LandscapeStorage ?: return null
            val dir = ls.findOrCreateDir(LandscapeStorage.StorageDirType.MY)
            if (dir == null || !dir.exists()) {
                Log2.info("ZipLandscapeSafSaver", "can not find landscape dir $dir")
                return null
            }
            // For an existing landscape, the display name of its document is reused as the target
            // name; if that name cannot be read, a new name is searched for instead.
            val currentName = landscapeId?.let {
                val documentFile = DocumentFile.fromSingleUri(context, Uri.parse(landscapeId))
                documentFile?.name
            }

            // The lambda reports whether "<name>.yla" already exists in the directory; the counter
            // of the chosen name is stored in settings.
            val newName = currentName ?: LandscapeUtils.findLandscapeName { name ->
                val file = DocumentFileUtil.findFile(dir, name + ".yla")
                file != null && file.exists()
            }?.let { findResult ->
                GeneralSettings.savedAuthorLandscapeCounter = findResult.counter
                findResult.name
            }

            if (newName == null) return null

            // The temp document is named "<name>_<millis>_temp", so it cannot clash with the
            // target name while the zip is written.
            val doc = dir.createFile("application/yowindow", newName + "_" + System.currentTimeMillis() + "_temp")

            if (doc == null) {
                Log2.info("ZipLandscapeSafSaver", "problem creating temp file")
                return null
            }

            Log2.info("ZipLandscapeSafSaver", "writing to temp file ${doc.uri}")

            // openOutputStream can return null, which ends the save.
            val stream = context.contentResolver.openOutputStream(doc.uri)
            if (stream == null) {
                Log2.info("ZipLandscapeSafSaver", "Failed to open OutputStream")
                return null
            }
            writeToZip(stream)
            stream.flush()
            FileText.closeQuietly(stream)

            var oldFile: DocumentFile? = null
            var oldFileRenamed = false
            // A backup is made only when updating, because a new name was chosen to be free and
            // has no old document.
            if (landscapeId != null) {
                oldFile = dir.findFile(newName)
                if (oldFile != null && oldFile.exists()) {
                    // If the old document cannot be renamed, saving stops so the temp document
                    // never takes a name that is still in use.
                    oldFileRenamed = oldFile.renameTo(newName + "_" + App.timestamp() + "_old")
                    if (!oldFileRenamed) {
                        Log2.info("ZipLandscapeSafSaver", "failed renaming!")
                        return null
                    }
                }
            }

            Log2.info("ZipLandscapeSafSaver", "renaming temp file to normal")
            if (doc.renameTo(newName)) {
                if (oldFileRenamed) {
                    // The result of delete is only logged; a failed delete leaves the backup
                    // behind.
                    Log2.info("ZipLandscapeSafSaver", "deleting old file backup ok=${oldFile?.delete()}")
                }
            } else {
                Log2.info("ZipLandscapeSafSaver", "failed renaming!")
            }

            return doc.uri.toString()
        } catch (e: Exception) {
            Log2.error("ZipLandscapeSafSaver", "failed saving: $e")
            Log2.logException(e)
        }
        return null
    }

    companion object {
        /**
         * With STORED, size and compressed size are both the byte count, e.g. a 1000-byte photo
         * gives size 1000, compressedSize 1000 and the CRC32 of those 1000 bytes.
         */
        fun configureBlobZipEntry(bytes: ByteArray, zipEntry: ZipEntry) {
            val crc32 = CRC32()
            val sizeOfPhotoData = bytes.size.toLong()
            crc32.update(bytes, 0, bytes.size)
            zipEntry.size = sizeOfPhotoData
            zipEntry.compressedSize = sizeOfPhotoData
            zipEntry.crc = crc32.value
        }

        /**
         * Writes the whole array and flushes after each entry.
         */
        fun writeBlob(outputStream: OutputStream, bytes: ByteArray) {
            outputStream.write(bytes, 0, bytes.size)
            outputStream.flush()
            Log2.debug("ZipLandscapeSafSaver", "writePhotoBlob: ${bytes.size} bytes written")
        }
    }
}
