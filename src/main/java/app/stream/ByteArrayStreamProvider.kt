/*
 * Each open call wraps the same held byte array in a new stream that starts at its first byte, so
 * separate readers never share a position.
 */
package app.stream

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Streams bytes held in memory.
 */
class ByteArrayStreamProvider(private val bytes: ByteArray) : StreamProvider() {
    override fun open(): InputStream = ByteArrayInputStream(bytes)

    /**
     * The log text shows only the byte count, never the contents.
     */
    override fun toString(): String = "ByteArrayStreamProvider(${bytes.size} bytes)"
}
