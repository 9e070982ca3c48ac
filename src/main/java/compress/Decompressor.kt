/*
 * Inflates a whole gzip byte array in memory, closing the stream once it is read.
 */
package compress

import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

/**
 * Unpacks a gzip-compressed tile payload.
 */
object Decompressor {
    @JvmStatic
    fun decompress(bytes: ByteArray): ByteArray = GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
}
