/*
 * Reads named files of a landscape from one of four sources: a zip behind a content URI, an assets
 * folder, a local zip file, or a local directory. The constructor picks the source once. readBytes
 * opens the entry through openEntry, makes sure the stream can mark and reset, and reads the whole
 * entry. close() releases the open stream and the zip, and openEntry reopens the zip if the loader
 * is used again. exists2 and deleteLastFile act only on directory sources.
 */
package app.landscape.source

import android.net.Uri
import device.Platform
import app.diagnostics.CrashReporter
import app.landscape.photo.ImageSampler
import app.common.AppContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import rs.lib.mp.RsError
import rs.lib.mp.file.FileText as IoUtils
import yo.lib.mp.model.landscape.LandscapeInfo

internal class LandscapeResourceLoader(private val landscapeInfo: LandscapeInfo) : ImageSampler() {
    private var zipFile: ZipFile? = null
    private var directory: File? = null
    /**
     * Set on every readBytes call, even one that finds nothing, and used by deleteLastFile.
     */
    private var lastFileName: String = ""
    private var isContentUri = false
    private var isAssetsUri = false
    /**
     * The stream readBytes is reading; kept so close() can release it if reading throws.
     */
    private var currentStream: InputStream? = null
    /**
     * Set by close(); when openEntry sees it, it reopens the zip by its path.
     */
    private var isZipClosed = false

    /**
     * Checks a content URI first, then an assets URI; otherwise localPath is a zip when it is a
     * regular file and a directory when it is not. A file that ZipFile cannot open raises an
     * IOException, reported as RsError "error". FileNotFoundException, itself an IOException, is
     * caught first and becomes "fileNotFound".
     */
    init {
        val id = landscapeInfo.id
        try {
            if (LandscapeInfo.isContentUrl(id)) {
                isContentUri = true
            } else if (LandscapeInfo.isAssetsUrl(id)) {
                isAssetsUri = true
            } else {
                val localPath = checkNotNull(landscapeInfo.localPath)
                val file = File(localPath)
                if (file.isFile) {
                    if (!file.exists()) {
                        throw FileNotFoundException("File NOT found $localPath")
                    } else {
                        zipFile = ZipFile(file.absolutePath)
                    }
                } else {
                    directory = file
                }
            }
        } catch (e: FileNotFoundException) {
            throw RsError("fileNotFound", e.message)
        } catch (e: IOException) {
            throw RsError("error", e.message)
        }
    }

    private fun openEntry(fileName: String): InputStream {
        val context = AppContext.instance.context
        when {
            // The archive is streamed from its start on every call and its entries are scanned in
            // order. Returning at the match leaves the stream positioned so that reads yield only
            // that entry's bytes.
            isContentUri -> {
                val uri = Uri.parse(landscapeInfo.id)
                val inputStream = context.contentResolver.openInputStream(uri)
                val zipInputStream = ZipInputStream(inputStream)
                while (true) {
                    val zipEntry = zipInputStream.nextEntry ?: break
                    if (zipEntry.name == fileName) {
                        return zipInputStream
                    }
                }
                zipInputStream.close()
                // readBytes treats this as a missing file and returns null.
                throw FileNotFoundException("zip entry not found")
            }
            isAssetsUri -> {
                val localPath = landscapeInfo.localPath
                val name = "$localPath/$fileName"
                return Platform.appContext.assets.open(name)
            }
            zipFile != null -> {
                // close() releases the zip file; the loader is read again after it, so it reopens.
                if (isZipClosed) zipFile = ZipFile(zipFile!!.name).also { isZipClosed = false }
                val zipEntry = zipFile!!.getEntry(fileName) ?: throw FileNotFoundException("zip entry not found")
                return zipFile!!.getInputStream(zipEntry)
            }
            else -> {
                val file = File(directory, fileName)
                val isExists = file.exists()
                // Records the missing name for crash reports before failing.
                if (!isExists) {
                    CrashReporter.setStringKey("fileName", fileName)
                    throw FileNotFoundException("file not found")
                }
                return FileInputStream(file)
            }
        }
    }

    /**
     * Rewinds to the mark set by readBytes. If reset throws, the stream is closed and the entry is
     * opened anew, so the caller gets a stream at the entry's start either way.
     */
    private fun resetOrReopen(inputStream: InputStream, fileName: String): InputStream {
        var stream = inputStream
        try {
            stream.reset()
        } catch (e: IOException) {
            IoUtils.closeQuietly(stream)
            stream = openEntry(fileName)
        }
        return stream
    }

    override fun readBytes(fileName: String): ByteArray? {
        lastFileName = fileName
        val byteArray: ByteArray?
        var stream: InputStream? = null
        try {
            stream = openEntry(fileName)
            // mark and reset need a stream that supports them; a buffering wrapper is added when
            // the opened stream does not.
            if (!stream.markSupported()) {
                stream = BufferedInputStream(stream)
            }
            // The read limit is the byte count available now; nothing is read before the reset, so
            // the reset normally succeeds.
            stream.mark(stream.available())
            stream = resetOrReopen(stream, fileName)
            currentStream = stream
        } catch (e: FileNotFoundException) {
            return null
        } catch (e: IllegalArgumentException) {
            throw RsError("fileNotFound", "Error opening stream for " + fileName)
        } catch (e: IOException) {
            throw RsError("fileNotFound", "Error opening stream for " + fileName)
        }
        byteArray = if (stream == null) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        } else {
            stream?.let { it.readBytes() }
        }
        // Closed here after a successful read; if reading throws, close() releases it instead.
        currentStream?.close()
        currentStream = null
        return byteArray
    }

    /**
     * The loader may still be used after this, because openEntry reopens the zip on demand.
     */
    override fun close() {
        IoUtils.closeQuietly(currentStream)
        currentStream = null
        try { zipFile?.close() } catch (e: IOException) { }
        isZipClosed = true
    }

    /**
     * Only directory sources are checked; zip, content and asset sources report every name as
     * present.
     */
    override fun exists2(fileName: String): Boolean {
        return if (isContentUri || isAssetsUri || zipFile != null) {
            true
        } else {
            val file = File(directory, fileName)
            file.exists()
        }
    }

    /**
     * Only a directory source deletes anything; zip sources keep their entries.
     */
    override fun deleteLastFile() {
        if (zipFile != null) {
            return
        }
        val file = File(directory, lastFileName)
        if (!file.exists()) {
            return
        }
        file.delete()
    }
}
