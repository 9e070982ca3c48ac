package app.stream

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Streams one entry of an open zip file.
 */
class ZipEntryStreamProvider(private val entry: ZipEntry, private val zipFile: ZipFile) : StreamProvider() {
    override fun open(): InputStream = zipFile.getInputStream(entry)

    override fun toString(): String = "ZipEntryStreamProvider(${entry.name})"
}
