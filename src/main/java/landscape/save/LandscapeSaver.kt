/*
 * Base for landscape savers: subclasses choose where the file goes and call writeToZip to produce
 * its content. writeToZip writes three entries in order: the landscape manifest, the photo and a
 * PNG mask. The photo and mask entries are stored uncompressed. Shared lazy helpers supply the
 * path helper and the landscape info.
 */
package landscape.save

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.common.AppContext
import app.diagnostics.CrashReporter
import rs.lib.mp.file.FileText as IoUtils
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import app.common.Log2
import photo.LandscapePaths as FileDirs
import photo.PhotoData as WidgetConfig
import app.stream.StreamProvider
import rs.lib.mp.file.FileText
import text.StringUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.author.ZipLandscapeSaver

abstract class LandscapeSaver(
    val photoData: WidgetConfig,
    val logTag: String,
    protected val customLandscapeName: String?
) {
    protected val context = AppContext.app.context
    protected val fileDirs: FileDirs by lazy { FileDirs(context) }
    /**
     * checkNotNull throws on first access when photoData carries no landscape info.
     */
    protected val landscapeInfo: LandscapeInfo by lazy { checkNotNull(photoData.landscapeInfo) }
    var saved: Boolean = false
    /**
     * The setter gets a different JVM name so it doesn't clash with setDeleteOnFail below, which
     * has the same signature.
     */
    @set:JvmName("assignDeleteOnFail")
    var deleteOnFail: Boolean = false

    fun setDeleteOnFail(value: Boolean) {
        deleteOnFail = value
    }

    /**
     * Writes the landscape; returns the saved file path, if any.
     */
    abstract fun save(): String?

    protected fun createMaskBitmap(): Bitmap {
        BitmapFactory.Options().inMutable = true
        // Requires photoData.photoBitmap; the mask matches the photo's width and height.
        val photoBitmap = checkNotNull(photoData.photoBitmap)
        val bitmap: Bitmap =
            Bitmap.createBitmap(photoBitmap.width, photoBitmap.height, Bitmap.Config.ARGB_8888)
                ?: throw Error("Failed to allocate buffer")

        // Clears every pixel to fully transparent.
        bitmap.eraseColor(0)
        return bitmap
    }

    /**
     * Returns false without acting unless deleteOnFail is set. A file uri is deleted by its path,
     * a content uri through the content resolver; any other scheme yields false.
     */
    protected fun deleteOutput(): Boolean {
        if (!deleteOnFail) return false
        val uri = checkNotNull(photoData.uri)
        var ok = false
        val scheme = uri.scheme ?: ""
        if (scheme.startsWith("file")) {
            val filename = uri.path ?: ""
            ok = File(filename).delete()
        } else if (scheme.startsWith("content")) {
            val count = context.contentResolver.delete(uri, null, null)
            if (count > 0) {
                ok = true
            }
        }
        return ok
    }

    /**
     * The caller's stream is closed in the finally block, since closing ZipOutputStream closes the
     * streams it wraps.
     */
    protected fun writeToZip(fileOutputStream: OutputStream, photoBitmapStreamProvider: StreamProvider) {
        Log2.i(logTag, "writeToZip")
        val zipOut = ZipOutputStream(BufferedOutputStream(fileOutputStream))
        try {
            // Level 0 means no compression for the manifest entry, which keeps the default
            // deflated method.
            zipOut.setLevel(ZipOutputStream.STORED)
            zipOut.putNextEntry(ZipEntry("landscape.ywlj"))
            val data = landscapeInfo.getManifest().serializeToString()
            FileText.writeString(zipOut, data)
            zipOut.flush()
            val crc = CRC32()

            // *** WRITE PHOTO ***
            val photoZipEntry = ZipEntry("photo.jpg")
            // A STORED entry needs its size and CRC set before putNextEntry, so the whole photo is
            // read into memory and the entry configured from those bytes.
            photoZipEntry.method = ZipOutputStream.STORED
            Log2.i(logTag, "writeToZip: writing photo blob entry ...")
            val photoStream = checkNotNull(photoBitmapStreamProvider.open())
            val photoBytes: ByteArray = FileText.readBytes(photoStream)
            ZipLandscapeSaver.configureBlobZipEntry(photoBytes, photoZipEntry)
            zipOut.putNextEntry(photoZipEntry)
            ZipLandscapeSaver.writeBlob(zipOut, photoBytes)

            // *** WRITE MASK ***
            val maskZipEntry = ZipEntry("mask.png")
            maskZipEntry.method = ZipOutputStream.STORED
            // A mask created here is recycled after compressing; the photoData mask is left alone.
            val maskBitmap = photoData.maskBitmap ?: createMaskBitmap()
            maskBitmap?.setHasAlpha(true)

            val maskDataStream = ByteArrayOutputStream()
            val isCompressed = maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, maskDataStream)
            Log2.i(logTag, "writeToZip: mask compressed=%b", isCompressed)
            maskDataStream.flush()
            StringUtils.assertTrue(isCompressed, "Mask compressing FAILED")
            if (!isCompressed) {
                CrashReporter.recordException(IllegalStateException("Failed to compress mask bitmap"))
                throw IOException("Failed to compress mask bitmap")
            }
            if (maskBitmap != photoData.maskBitmap) maskBitmap.recycle()

            // Stored entries have equal size and compressed size, e.g. a 2048-byte PNG gives 2048
            // for both, with the CRC taken over the same bytes.
            maskZipEntry.size = maskDataStream.size().toLong()
            maskZipEntry.compressedSize = maskDataStream.size().toLong()
            val b = maskDataStream.toByteArray()
            crc.reset()
            crc.update(b)
            maskZipEntry.crc = crc.value
            zipOut.putNextEntry(maskZipEntry)
            Log2.i(logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", b.size)
            zipOut.write(b, 0, b.size)
            zipOut.flush()
            zipOut.closeEntry()
        } finally {
            IoUtils.close(zipOut)
        }
        Log2.i(logTag, "writeToZip: finished")
    }
}
