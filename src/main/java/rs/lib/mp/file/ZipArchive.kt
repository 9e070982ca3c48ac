/*
 * Reads single entries out of zip archives and unpacks whole archives to a directory. The input is
 * a FilePath or a content URI. The text readers send an opened stream through readZipEntry and
 * wrap the result in a FileError. That holds either the entry text or an RsError, and holds
 * neither when the entry or stream is missing. extractAll writes each entry flat into the target
 * directory under a name chosen by a callback. It refuses names that resolve outside that
 * directory, and names that already exist. All errors share the "error" id with a translated
 * title.
 */
package rs.lib.mp.file

import android.net.Uri
import app.common.AppContext
import app.common.Log2
import app.diagnostics.CrashReporter
import app.locale.Localizer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import rs.lib.mp.RsError

object ZipArchive {
    /**
     * Scans entries in archive order and takes the first whose name matches exactly. The finally
     * block closes the passed stream even on the early return from inside the loop.
     */
    private fun readZipEntry(stream: InputStream, name: String): FileError {
        var error: RsError? = null
        try {
            val zipStream = ZipInputStream(stream)
            var entry = zipStream.getNextEntry()
            while (entry != null) {
                if (entry.getName() == name) {
                    val text = FileText.readTextStream(zipStream)
                    return FileError(text, null)
                }
                zipStream.closeEntry()
                entry = zipStream.getNextEntry()
            }
        } catch (e: IOException) {
            error = RsError("error", Localizer.translate("Error"), e.message)
        } finally {
            FileText.closeQuietly(stream)
        }
        // Reached with a null error when no entry matched, so a missing entry and a missing stream
        // look the same to callers.
        return FileError(null, error)
    }

    /**
     * Returns null when the stream cannot be opened, no entry matches, or an IOException occurs.
     * `use` closes the zip stream.
     */
    fun readEntryBytes(zipFile: FilePath, fileName: String): ByteArray? {
        val fileInputStream = zipFile.openInputStream() ?: return null
        var result: ByteArray? = null
        try {
            ZipInputStream(fileInputStream).use { zipStream ->
                while (true) {
                    val entry = zipStream.getNextEntry() ?: break
                    if (entry.getName() == fileName) {
                        // readBytes stops at the end of the current entry, because ZipInputStream
                        // signals end-of-stream at entry boundaries.
                        result = zipStream.readBytes()
                        break
                    }
                }
            }
        } catch (e: IOException) {
            return null
        }
        return result
    }

    /**
     * Failures to open the file become a FileError. Once the file is open, readZipEntry owns the
     * stream and closes it.
     */
    fun readEntryFromFile(zipFile: FilePath, fileName: String): FileError {
        val stream = try {
            FileInputStream(zipFile.nativeFile)
        } catch (e: IOException) {
            return FileError(null, RsError("error", Localizer.translate("Error"), e.message))
        } catch (e: SecurityException) {
            return FileError(null, RsError("error", Localizer.translate("Error"), e.message))
        }
        return readZipEntry(stream, fileName)
    }

    /**
     * The URL is resolved through the content resolver. An IllegalArgumentException is also sent
     * to the crash reporter with the url key.
     */
    fun readEntryFromUrl(url: String, fileName: String): FileError {
        val uri = Uri.parse(url)
        val stream = try {
            AppContext.getContext().getContentResolver().openInputStream(uri)
        } catch (e: IllegalArgumentException) {
            CrashReporter.setStringKey("url", url)
            CrashReporter.recordException(e)
            return FileError(null, RsError("error", Localizer.translate("Error"), e.message))
        } catch (e: SecurityException) {
            val message = e.message
            // Only a SecurityException whose message contains "Permission Denial" becomes the
            // distinct "storageAccessDenied" error, with the raw message kept in internalDetails.
            if (message != null && message.contains("Permission Denial")) {
                val error = RsError("storageAccessDenied", Localizer.translate("Storage access denied"))
                error.internalDetails = message
                return FileError(null, error)
            }
            return FileError(null, RsError("error", Localizer.translate("Error"), message))
        } catch (e: IOException) {
            return FileError(null, RsError("error", Localizer.translate("Error"), e.message))
        } catch (e: IllegalStateException) {
            return FileError(null, RsError("error", Localizer.translate("Error"), e.message))
        }
        // A resolver that returns no stream yields neither text nor error.
        if (stream == null) {
            return FileError(null, null)
        }
        return readZipEntry(stream, fileName)
    }

    fun extractAll(
        zipFile: FilePath,
        dstDir: FilePath,
        fileExtractedCallback: (name: String) -> String?,
    ): RsError? {
        // Opens through the raw path string and buffers the file. A missing file returns an error
        // before any entry is read.
        val bytesIn = try {
            ZipInputStream(BufferedInputStream(FileInputStream(File(zipFile.path))))
        } catch (e: FileNotFoundException) {
            return createError("FileNotFoundException, zipFile=$zipFile")
        }
        try {
            val buf = ByteArray(8192)
            while (true) {
                val ze = bytesIn.getNextEntry() ?: break
                val entryName = ze.getName()
                // The callback gives the output name, or null to stop extracting
                val fileName = fileExtractedCallback.invoke(entryName) ?: break
                // The canonical-path check rejects names such as "../x" that would land outside
                // dstDir.
                if (!isInsideDir(dstDir, FilePath(dstDir.path, fileName))) {
                    return createError("entry outside target dir, outFileName=$fileName")
                }
                // Existing files are never overwritten. Files written earlier in this call stay on
                // disk when it returns an error.
                if (FilePath(dstDir.path, fileName).exists()) {
                    return createError("file already exists, outFileName=$fileName")
                }
                Log2.log("unzipping, inFileName=" + entryName + ", outFileName=" + fileName)

                // Parent directories are not created here, so an entry inside a missing
                // subdirectory ends in the "FileNotFoundException2" error.
                val outputStream = FileOutputStream(FilePath(dstDir.path, fileName).nativeFile)
                try {
                    while (true) {
                        // read returns -1 at the end of the current entry, not of the archive. The
                        // 8192-byte buffer is reused for every entry.
                        val c = bytesIn.read(buf)
                        if (c == -1) break
                        outputStream.write(buf, 0, c)
                    }
                } finally {
                    outputStream.close()
                }
            }
        } catch (e: FileNotFoundException) {
            return createError("FileNotFoundException2, zipFile=$zipFile")
        } catch (e: IOException) {
            return createError(
                ("ioException\ne...\n     " + Log2.stackTraceOf(e) + "\n     ").trimIndent()
            )
        } finally {
            // Close failures are swallowed so they cannot replace an earlier return value.
            try {
                bytesIn.close()
            } catch (e: IOException) {
            }
        }
        return null
    }

    private fun isInsideDir(dir: FilePath, file: FilePath): Boolean {
        val dirPath = dir.nativeFile.canonicalPath
        val filePath = file.nativeFile.canonicalPath
        // The separator is appended so that dir "/d/out" does not accept "/d/outside/f". The
        // directory itself also fails the check.
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return filePath.startsWith(prefix)
    }

    private fun createError(message: String): RsError {
        return RsError("error", Localizer.translate("Error"), message)
    }
}
