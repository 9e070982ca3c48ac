package yo.lib.mp.model.landscape.author

import rs.lib.mp.file.FileText
import rs.lib.mp.file.FilePath
import app.common.App
import app.common.Log2
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.options.GeneralSettings
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private val logTag = "ZipLandscapeSaver"

class ZipLandscapeSaver(
    private val landscapeId: String?,
    private val manifestJson: String,
    private val photo: ByteArray,
    private val mask: ByteArray
) : LandscapeSaver {

    /**
     * Any error while writing the entries is logged and rethrown, so save does not continue with
     * an incomplete file.
     */
    private fun writeToZip(stream: OutputStream) {
        Log2.debug(logTag, "writeToZip")
        val zipOutputStream = ZipOutputStream(BufferedOutputStream(stream))
        try {
            zipOutputStream.setLevel(ZipOutputStream.STORED)
            var zipEntry = ZipEntry("landscape.ywlj")
            zipEntry.method = ZipEntry.STORED

            Log2.debug(logTag, "writeToZip: writing manifest blob ...")
            val manifestData = manifestJson.toByteArray(charset("utf-8"))
            // A STORED entry needs its size, compressed size and CRC set before putNextEntry,
            // otherwise ZipOutputStream throws a ZipException.
            configureBlobZipEntry(manifestData, zipEntry)
            zipOutputStream.putNextEntry(zipEntry)
            writeBlob(zipOutputStream, manifestData)

            zipEntry = ZipEntry("photo.jpg")
            zipEntry.method = ZipEntry.STORED
            Log2.debug(logTag, "writeToZip: writing photo blob entry ...")
            configureBlobZipEntry(photo, zipEntry)
            zipOutputStream.putNextEntry(zipEntry)
            writeBlob(zipOutputStream, photo)

            zipEntry = ZipEntry("mask.png")
            zipEntry.method = ZipEntry.STORED
            Log2.debug(logTag, "writeToZip: writeToZip mask blob entry ...")
            configureBlobZipEntry(mask, zipEntry)
            zipOutputStream.putNextEntry(zipEntry)
            writeBlob(zipOutputStream, mask)

            zipOutputStream.flush()
            // putNextEntry closes the entry before it, so only the last entry needs an explicit
            // closeEntry.
            zipOutputStream.closeEntry()
        } catch (e: Exception) {
            Log2.error(logTag, "failed saving")
            Log2.logException(e)
            throw e
        } finally {
            FileText.closeQuietly(zipOutputStream)
        }
        Log2.debug(logTag, "writeToZip: finished")
    }

    /**
     * Save a landscape project as a zip container.
     * If landscapeId is null - creates new one.
     */
    override fun save(): String? {
        try {
            var newName: String? = landscapeId
            if (newName == null) {
                val findResult = LandscapeUtils.findLandscapeName { name ->
                    FilePath(LandscapeUtils.authoredLandscapesDir.path, name + ".yla").exists()
                }
                if (findResult != null) {
                    GeneralSettings.savedAuthorLandscapeCounter = findResult.counter
                    newName = "file://" + FilePath(LandscapeUtils.authoredLandscapesDir.path, findResult.name + ".yla").path
                } else {
                    newName = null
                }
            }

            if (newName == null) return null

            val newPath = newName.replace("file://", "")
            // The temp file is "<path>_<timestamp>"; a leftover with that name is deleted first,
            // and a failed delete ends the save.
            val tempFile = FilePath(newPath + "_" + App.timestamp())
            if (tempFile.exists()) {
                Log2.info(logTag, "removing existing temp landscape ... ")
                if (!tempFile.delete2()) return null
            }

            Log2.info(logTag, "writing to temp file ${tempFile.path}")
            // writeToZip closes this stream through the zip stream it wraps.
            val stream = FileOutputStream(tempFile.path)
            writeToZip(stream)
            stream.flush()

            val newFile = FilePath(newPath)
            // The backup name takes its own timestamp call, so it can differ from the temp file's
            // suffix.
            val oldFile = FilePath(newPath + "_" + App.timestamp() + "_old")
            if (newFile.exists()) {
                Log2.info(logTag, "renaming old landscape file")
                // If the old file cannot be moved aside, saving stops while the previous version
                // is still in place.
                if (!newFile.renameTo2(oldFile)) {
                    Log2.info(logTag, "failed renaming!")
                    return null
                }
            }

            Log2.info(logTag, "renaming temp file to normal")
            val ok = tempFile.renameTo2(FilePath(newPath))
            // When the final rename fails, the backup is kept and not deleted.
            if (!ok) {
                Log2.info(logTag, "failed renaming!")
            } else if (oldFile.exists()) {
                Log2.info(logTag, "deleting old file backup")
                oldFile.delete2()
            }

            return newName
        } catch (e: Exception) {
            // errors are swallowed, null is returned
        }
        return null
    }

    companion object {
        /**
         * With STORED, size and compressed size are both the byte count, e.g. a 500-byte mask
         * gives size 500, compressedSize 500 and the CRC32 of those bytes.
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
            Log2.debug(logTag, "writePhotoBlob: ${bytes.size} bytes written")
        }
    }
}
